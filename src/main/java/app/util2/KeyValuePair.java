package app.util2;

/**
 * A key with its value, as copied into a map by {@link CollectionUtils#toMap}.
 */
public interface KeyValuePair<K, V> {
    K getKey();

    V getValue();
}
