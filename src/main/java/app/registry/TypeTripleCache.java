/*
 * Caches the list of classes found for a triple of data, resource and transcode classes; get
 * returns null for a triple that was never put. Lookups reuse one MultiClassKey taken from
 * keyHolder, or build a new key when another caller holds it, and return the key after the lookup.
 * put always stores a fresh key, since the reused one is refilled on later lookups.
 */
package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.bumptech.glide.util.MultiClassKey;

public class TypeTripleCache {
    private final AtomicReference<MultiClassKey> keyHolder = new AtomicReference<>();
    private final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

    @Nullable
    public List<Class<?>> get(
            @NonNull Class<?> dataClass,
            @NonNull Class<?> legacyResourceClass,
            @NonNull Class<?> transcodeClass) {
        MultiClassKey key = keyHolder.getAndSet(null);
        if (key == null) {
            key =  new MultiClassKey(dataClass, legacyResourceClass, transcodeClass);
        } else {
            key.set(dataClass, legacyResourceClass, transcodeClass);
        }

        List<Class<?>> classes;
        // The ArrayMap is read and written only under its own lock.
        synchronized (cache) {
            classes = cache.get(key);
        }
        keyHolder.set(key);

        return classes;
    }

    public void put(
            @NonNull Class<?> dataClass,
            @NonNull Class<?> legacyResourceClass,
            @NonNull Class<?> transcodeClass,
            @NonNull List<Class<?>> decodeClasses) {
        synchronized (cache) {
            cache.put(
                    new MultiClassKey(dataClass, legacyResourceClass, transcodeClass),
                    decodeClasses);
        }
    }
}
