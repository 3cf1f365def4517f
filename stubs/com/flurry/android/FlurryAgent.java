// Stand-in for the Flurry Analytics SDK (com.flurry.android:analytics, not served on Maven Central). Nothing is sent anywhere: the events, user id and user properties it is given are logged and kept, and
// getLoggedEvents() lets a caller read the events.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static volatile String apiKey;
    private static volatile String userId;

    private FlurryAgent() {
    }

    /**
     * This stub returns nothing, while Flurry's logEvent returns a FlurryEventRecordStatus. Every
     * event is kept in memory with no limit, so the list only grows until the process ends.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        String event = eventId + " " + parameters;
        Log.i(TAG, "logEvent: " + event);
        EVENTS.add(event);
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    /** The events logged so far, each as "name {parameters}", oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Ends the running session (the SDK's internal a_2.h() calls it). */
    public static void endSession() {
        apiKey = null;
        Log.i(TAG, "Session ended");
    }

    public static final class UserProperties {
        private static final Map<String, String> VALUES = Collections.synchronizedMap(new HashMap<>());

        private UserProperties() {
        }

        /**
         * This stub keeps the property in memory and never sends it, while Flurry reports it with
         * the user's data.
         */
        public static void set(String key, String value) {
            VALUES.put(key, value);
            Log.i(TAG, "UserProperties.set: " + key + "=" + value);
        }

        public static void remove(String key) {
            VALUES.remove(key);
            Log.i(TAG, "UserProperties.remove: " + key);
        }
    }

    public static final class Builder {
        private boolean logEnabled;
        private int logLevel = Log.WARN;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            this.logLevel = level;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /** Starts a session with the given key; the listener hears of it on the main looper. */
        public void build(Context context, String key) {
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("API key not specified");
            }
            apiKey = key;
            if (logEnabled) {
                Log.println(logLevel < Log.VERBOSE ? Log.VERBOSE : Math.min(logLevel, Log.ASSERT), TAG, "Session started for " + context.getPackageName());
            }
            FlurryAgentListener l = listener;
            if (l != null) {
                new Handler(Looper.getMainLooper()).post(l::onSessionStarted);
            }
        }
    }
}
