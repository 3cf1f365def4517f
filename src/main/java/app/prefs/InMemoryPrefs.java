/*
 * Implements SharedPreferences over a map held in memory, so nothing outlives the process. An
 * editor gathers puts and removals in its own map and applies them all at commit under the prefs'
 * lock. It then tells a snapshot of the listeners about each changed key, outside that lock.
 * Reads, contains, getAll and listener registration take the same lock, so a reader sees a commit
 * either in full or not at all.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences held in memory only, for when there is no context to open the real ones with.
 */
public class InMemoryPrefs implements SharedPreferences {

    /**
     * Stored values by key; a null never gets in, because at commit a null change means removal.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * A HashSet, so registering a listener twice keeps one entry, and the order of notification is
     * not fixed.
     */
    private final Set<OnSharedPreferenceChangeListener> listeners = new HashSet<>();

    @Override
    public synchronized Map<String, ?> getAll() {
        // The map is a copy, so callers cannot change the store through it, but the values in it
        // are the stored objects.
        return new HashMap<>(values);
    }

    /**
     * The cast is unchecked, so a wrong type only fails when the typed getter unboxes the result;
     * for example, getInt on a key holding a Long throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String key, T defValue) {
        Object value = values.get(key);
        return value != null ? (T) value : defValue;
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return get(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return get(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return get(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return get(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return get(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return get(key, defValue);
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        return new MemoryEditor();
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private class MemoryEditor implements Editor {
        /**
         * This editor's pending changes; a null value marks the key for removal.
         */
        private final Map<String, Object> changes = new HashMap<>();
        /**
         * Set by clear(). At commit the store is emptied before the changes are applied, whatever
         * order clear and the puts were called in, so puts made on the same editor survive.
         */
        private boolean clear;

        private Editor put(String key, @Nullable Object value) {
            changes.put(key, value);
            return this;
        }

        @Override public Editor putString(String key, @Nullable String value) { return put(key, value); }
        /**
         * The set is copied, so later changes to the caller's set do not reach the store.
         */
        @Override public Editor putStringSet(String key, @Nullable Set<String> values) { return put(key, values == null ? null : new HashSet<>(values)); }
        @Override public Editor putInt(String key, int value) { return put(key, value); }
        @Override public Editor putLong(String key, long value) { return put(key, value); }
        @Override public Editor putFloat(String key, float value) { return put(key, value); }
        @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
        /**
         * Removal shares the map with puts, so the last call for a key wins; putInt followed by
         * remove gives a removal.
         */
        @Override public Editor remove(String key) { return put(key, null); }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            Set<OnSharedPreferenceChangeListener> notify;
            synchronized (InMemoryPrefs.this) {
                if (clear) values.clear();
                for (Map.Entry<String, Object> change : changes.entrySet()) {
                    // A null change removes the key, and any other value overwrites it.
                    if (change.getValue() == null) values.remove(change.getKey());
                    else values.put(change.getKey(), change.getValue());
                }
                // The snapshot lets listeners register or unregister during their callbacks
                // without changing the set being iterated, and the callbacks run without the lock
                // held.
                notify = new HashSet<>(listeners);
            }
            // Each listener gets one call per key changed in this editor, including removed keys;
            // keys dropped only by clear() are not reported.
            for (OnSharedPreferenceChangeListener listener : notify)
                for (String key : changes.keySet()) listener.onSharedPreferenceChanged(InMemoryPrefs.this, key);
            // Always reports success, since the write only touches memory.
            return true;
        }

        @Override
        public void apply() {
            // apply is synchronous here: it commits and notifies listeners on the calling thread
            // before returning.
            commit();
        }
    }
}
