/*
 * Immutable holder for two values, either of which may be null. The create and of factories are
 * interchangeable, and getFirst/first and getSecond/second are aliases.
 */
package app.util;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair2<K, V> {

    private final K first;
    private final V second;

    public Pair2(@Nullable K first, @Nullable V second) {
        this.first = first;
        this.second = second;
    }

    public static <K, V> Pair2<K, V> create(@Nullable K first, @Nullable V second) {
        return new Pair2<>(first, second);
    }

    public static <K, V> Pair2<K, V> of(@Nullable K first, @Nullable V second) {
        return new Pair2<>(first, second);
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }

    public K first() {
        return first;
    }

    public V second() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair2)) return false;
        Pair2<?, ?> other = (Pair2<?, ?>) o;
        // Both values are compared null-safely, and hashCode hashes the same two values, so equal
        // pairs hash alike, for example as map keys.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
