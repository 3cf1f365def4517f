/*
 * Holds the parsed consent configuration in a static field shared by all callers.
 */
package app.cache;

import androidx.annotation.Nullable;

import app.model.ConsentConfig;

/**
 * Keeps the consent configuration once it has been read, for the process's life.
 */
public class ConfigCache {
    @Nullable
    private static volatile ConsentConfig cached;

    private ConfigCache() {
    }

    @Nullable
    public static ConsentConfig getCached() {
        return cached;
    }

    /**
     * Null empties the cache.
     */
    public static void put(@Nullable ConsentConfig config) {
        cached = config;
    }
}
