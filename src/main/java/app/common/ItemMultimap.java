/*
 * Groups values by key in a HashMap of ArrayLists, creating each list on first add.
 */
package app.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from each key to the list of values added under it.
 */
public class ItemMultimap<K, V> extends HashMap<K, ArrayList<V>> {

    public void addValue(K key, V value) {
        // An absent key gets a fresh list stored before the value is added, so this method never
        // leaves a key mapped to an empty list.
        ArrayList<V> list = get(key);
        if (list == null) {
            list = new ArrayList<>();
            put(key, list);
        }
        list.add(value);
    }

    /** A copy whose value lists are copies too. */
    @Override
    public ItemMultimap<K, V> clone() {
        // HashMap.clone would share the lists; copying each one keeps adds to the copy out of the
        // original, though the values themselves are shared.
        ItemMultimap<K, V> copy = new ItemMultimap<>();
        for (Map.Entry<K, ArrayList<V>> entry : entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
