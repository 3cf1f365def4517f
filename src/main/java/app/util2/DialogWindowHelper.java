/*
 * Wraps a possibly null value as an optional: map, ifPresent and orElse each test for null once,
 * so callers can chain lookups without null checks of their own.
 */
package app.util2;

import androidx.annotation.Nullable;

/**
 * A value that may be absent, with map and orElse to read it without null checks.
 */
public class DialogWindowHelper<T> {

    @Nullable
    private final T value;

    public DialogWindowHelper(@Nullable T value) {
        this.value = value;
    }

    /**
     * of accepts null as well and behaves exactly like ofNullable.
     */
    public static <T> DialogWindowHelper<T> of(@Nullable T value) {
        return new DialogWindowHelper<>(value);
    }

    public static <T> DialogWindowHelper<T> ofNullable(@Nullable T value) {
        return new DialogWindowHelper<>(value);
    }

    public static <T> DialogWindowHelper<T> empty() {
        return new DialogWindowHelper<>(null);
    }

    public <U> DialogWindowHelper<U> map(CollectionUtils.Mapper<? super T, ? extends U> mapper) {
        // A mapper that returns null gives an empty result, so a chain stops at the first missing
        // value; for example, mapping 5 to null gives empty, and orElse(7) then returns 7.
        return value == null ? empty() : new DialogWindowHelper<>(mapper.apply(value));
    }

    public void ifPresent(CollectionUtils.Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public T orElse(@Nullable T other) {
        return value != null ? value : other;
    }
}
