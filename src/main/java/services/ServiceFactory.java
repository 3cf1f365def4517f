/*
 * The cache is created on the first registerServices call and shared by every builder made after
 * it. A builder made before that call stays without a cache. Every builder has 15-second connect
 * and read timeouts.
 */
package services;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Builds the HTTP clients of the app's web services. registerServices gives them a response cache
 * in the application's cache directory; until then clients are built without one.
 */
public final class ServiceFactory {
    private static volatile Cache cache;

    private ServiceFactory() {
    }

    public static void registerServices(Context context) {
        // A later call keeps the first cache, so the directory backs only one Cache.
        if (cache == null) {
            // 10L * 1024 * 1024 is 10,485,760 bytes, the cache's size limit.
            cache = new Cache(new File(context.getApplicationContext().getCacheDir(), "http"), 10L * 1024 * 1024);
        }
    }

    public static OkHttpClient.Builder newClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);
        if (cache != null) {
            builder.cache(cache);
        }
        return builder;
    }
}
