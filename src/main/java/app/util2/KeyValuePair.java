/*
 * Any type with these two getters can be gathered into a map.
 */
package app.util2;

/**
 * A key with its value, as collected into a map by CollectionUtils.toMap.
 */
public interface KeyValuePair<K, V> {
    K getKey();

    V getValue();
}
