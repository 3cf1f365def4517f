package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import u2.j_2;

public class TypeTripleCache {
    private final AtomicReference<j_2> keyHolder = new AtomicReference<>();
    private final ArrayMap<j_2, List<Class<?>>> cache = new ArrayMap<>();

    @Nullable
    public List<Class<?>> get(
            @NonNull Class<?> dataClass,
            @NonNull Class<?> legacyResourceClass,
            @NonNull Class<?> transcodeClass) {
        // Takes the reusable key exclusively. Null here, on the first call or while another thread
        // holds it, means a new key.
        j_2 key = keyHolder.getAndSet(null);
        if (key == null) {
            key =  new j_2(dataClass, legacyResourceClass, transcodeClass);
        } else {
            key.a(dataClass, legacyResourceClass, transcodeClass);
        }

        List<Class<?>> classes;
        synchronized (cache) {
            classes = cache.get(key);
        }
        // The key is handed back only after the map comparison has finished.
        keyHolder.set(key);

        return classes;
    }

    public void put(
            @NonNull Class<?> dataClass,
            @NonNull Class<?> legacyResourceClass,
            @NonNull Class<?> transcodeClass,
            @NonNull List<Class<?>> decodeClasses) {
        synchronized (cache) {
            // Stores a new key, since the reusable one is refilled by the next get.
            cache.put(
                    new j_2(dataClass, legacyResourceClass, transcodeClass),
                    decodeClasses);
        }
    }
}
