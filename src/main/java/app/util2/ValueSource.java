/*
 * Holds one volatile value that any thread can read, set or clear, with null meaning unset.
 */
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

    /** The value, or defaultValue while none is set. */
    public T getOrDefault(@Nullable T defaultValue) {
        // The field is read once, so a clear on another thread between the test and the return
        // cannot produce null.
        T current = value;
        return current != null ? current : defaultValue;
    }

    public boolean isSet() {
        return value != null;
    }

    public void clear() {
        value = null;
    }

    /** Sets update only while the value equals expect; true when it did. */
    public synchronized boolean compareAndSet(@Nullable T expect, @Nullable T update) {
        // The lock stops two compareAndSet calls from both succeeding on the same expected value,
        // while set and clear take no lock. Objects.equals treats two nulls as equal, so an expect
        // of null succeeds only while the value is unset.
        if (!java.util.Objects.equals(value, expect)) {
            return false;
        }
        value = update;
        return true;
    }
}
