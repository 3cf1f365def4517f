/*
 * Keeps at most maxSize entries by using LinkedHashMap's access order and its removal hook.
 */
package app.util2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the least recently used one past that.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LruCache(int maxSize) {
        // The true flag orders entries by access, so get and put move an entry to the end, and the
        // eldest entry is the least recently used.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion: with maxSize 2 and keys a and b, reading a and then
        // putting c drops b.
        return size() > maxSize;
    }
}
