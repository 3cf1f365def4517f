/*
 * Groups Glide ResourceDecoders into buckets named by string keys, each bucket keeping the order
 * in which its decoders were appended. The keys list fixes the bucket order, and reorder can
 * change it. Both lookups walk the buckets in that order, then the entries within each bucket, so
 * decoders from earlier buckets come first. Every method is synchronized on the registry.
 */
package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.load.ResourceDecoder;

public class ModelRegistry {
    /**
     * The bucket order; it may hold keys with no entries, since reorder adds every key it is
     * given.
     */
    private final List<String> keys = new ArrayList<>();

    private final Map<String, List<Entry<?, ?>>> entries = new HashMap<>();

    @NonNull
    private synchronized List<Entry<?, ?>> getOrCreateEntries(@NonNull final String key) {
        // Adds a key to the order list once, at its end, the first time a decoder is appended for
        // it.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List<Entry<?, ?>> entries = this.entries.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            this.entries.put(key, entries);
        }
        return entries;
    }

    public synchronized <T, R> void append(@NonNull final String key,
                                         @NonNull ResourceDecoder<T, R> loader,
                                         @NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
        final List<Entry<?, ?>> entries = getOrCreateEntries(key);
        entries.add(new Entry<>(dataClass, resourceClass, loader));
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public synchronized <T, R> List<ResourceDecoder<T, R>> getModelLoaders(
            @NonNull final Class<T> model, @NonNull final Class<R> resourceClass) {
        final List<ResourceDecoder<T, R>> loaders = new ArrayList<>();
        for (final String key : keys) {
            final List<Entry<?, ?>> entries = this.entries.get(key);
            // Keys added only by reorder have no bucket and are skipped.
            if (entries == null) {
                continue;
            }
            for (final Entry<?, ?> entry : entries) {
                if (entry.matches(model, resourceClass)) {
                    loaders.add((ResourceDecoder<T, R>) entry.loader);
                }
            }
        }
        return loaders;
    }

    @NonNull
    @SuppressWarnings("unchecked") //(Class<R>) kind of cast
    public synchronized <T, R> List<Class<R>> getResourceClasses(
            @NonNull final Class<T> model, @NonNull final Class<R> resourceClass) {
        final List<Class<R>> result = new ArrayList<>();

        for (final String key : keys) {
            final List<Entry<?, ?>> entries = this.entries.get(key);
            if (entries == null) {
                continue;
            }
            for (final Entry<?, ?> entry : entries) {
                if (entry.matches(model, resourceClass)) {
                    final Class<R> itemResourceClass = (Class<R>) entry.resourceClass;
                    // Each resource class appears once, at the position of its first matching
                    // entry.
                    if (!result.contains(itemResourceClass)) {
                        result.add(itemResourceClass);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Puts the given keys first, in the given order, followed by the earlier keys it did not name,
     * in their old order: with keys [a, b, c], reorder([c, x]) gives [c, x, a, b].
     */
    public synchronized void reorder(@NonNull final List<String> order) {
        final List<String> previousKeys = new ArrayList<>(keys);
        keys.clear();
        for (final String key : order) {
            keys.add(key);
        }
        // Append only the previously registered keys that aren't in the ordered list to maintain
        // relative order of already-registered keys.
        for (final String key : previousKeys) {
            if (!order.contains(key)) {
                keys.add(key);
            }
        }
    }

    private static class Entry<T, R> {
        final ResourceDecoder<T, R> loader;
        final Class<R> resourceClass;
        private final Class<T> dataClass;

        public Entry(@NonNull final Class<T> modelClass, @NonNull final Class<R> resourceClass,
                     ResourceDecoder<T, R> loader) {
            this.dataClass = modelClass;
            this.resourceClass = resourceClass;
            this.loader = loader;
        }

        /**
         * An entry matches when its data class is the model class or a supertype of it, and its
         * resource class is the requested class or a subtype of it. An entry for Object to Bitmap
         * matches a request for String to Object, but not one for String to Drawable.
         */
        public boolean matches(
                @NonNull Class<?> modelClass, @NonNull Class<?> resourceClass) {
            return dataClass.isAssignableFrom(modelClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
