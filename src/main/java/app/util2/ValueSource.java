package app.util2;

import androidx.annotation.Nullable;

/**
 * A value shared between callbacks: one holder that several callers read, set and clear.
 */
public class ValueSource<T> {

    private volatile T value;

    public ValueSource() {
    }

    public ValueSource(@Nullable T value) {
        this.value = value;
    }

    @Nullable
    public T get() {
        return value;
    }

    public void set(@Nullable T value) {
        this.value = value;
    }

    public void clear() {
        value = null;
    }
}
