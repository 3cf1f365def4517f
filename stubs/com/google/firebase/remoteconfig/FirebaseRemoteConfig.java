// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served on Maven Central). No server is
// reachable: it holds the defaults the code sets and answers them as the active values; a fetch completes
// successfully with nothing new, so activation changes nothing. Results are
// completed Tasks (play-services-tasks). The code calls the shrunk names n() = getInstance, k() = fetchAndActivate,
// l() = getAll, and some plain ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().c();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig n() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            defaults.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
        }
        return Tasks.forResult(null);
    }

    /** No server answers: the fetch succeeds and brings nothing new. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing new becomes active: false. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Task<Boolean> k() {
        // The interval is ignored, so no fetch is ever throttled as in Firebase.
        fetch(settings.minimumFetchIntervalInSeconds);
        return activate();
    }

    /**
     * Only the set defaults appear; Firebase also returns fetched and active values.
     */
    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }

    public Map<String, FirebaseRemoteConfigValue> l() {
        return getAll();
    }
}
