/*
 * Narrows Callable.call so that it throws no checked exception, and callers can run it without a
 * try block.
 */
package app.util2;

/**
 * An action that computes a value while its caller holds a lock or waits for it on another thread.
 */
public interface LockedAction<T> extends java.util.concurrent.Callable<T> {
    @Override
    T call();
}
