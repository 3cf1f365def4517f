// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the SDK entry point. Initialisation completes after a post to the main looper; nothing is contacted.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public final class AppLovinSdk {
    private static final Map<Context, AppLovinSdk> INSTANCES = new WeakHashMap<>();

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized;
    private String mediationProvider;

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(Context context) {
        synchronized (INSTANCES) {
            Context app = context.getApplicationContext();
            AppLovinSdk sdk = INSTANCES.get(app);
            if (sdk == null) {
                sdk = new AppLovinSdk();
                INSTANCES.put(app, sdk);
            }
            return sdk;
        }
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    /** Reached by the code through reflection: re-initialises every SDK instance. */
    private static void reinitializeAll(Boolean a, Boolean b, Boolean c) {
        synchronized (INSTANCES) {
            for (AppLovinSdk sdk : INSTANCES.values()) {
                sdk.initialized = true;
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String provider) {
        this.mediationProvider = provider;
    }

    /**
     * This stub only writes a log line, while the real SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "Mediation debugger: placeholder ads only, provider " + mediationProvider);
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
