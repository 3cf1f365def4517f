package app.util;

/**
 * An empty generic class with no members or behavior.
 */
public class Pair2<K, V> {
}
