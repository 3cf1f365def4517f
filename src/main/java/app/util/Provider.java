/*
 * A single-method factory whose create returns a value.
 */
package app.util;

public interface Provider<T> {
    T create();
}
