/*
 * A single-method supplier whose call returns a value.
 */
package app.util;

public interface Producer<T> {

    T call();
}
