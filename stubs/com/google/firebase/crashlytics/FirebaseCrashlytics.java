// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): its dependency closure does not
// resolve from Maven Central as published, and the code calls the shrunk names of the app's build (a() = getInstance,
// c() = log, d() = recordException, e() = sendUnsentReports, g() = setUserId), which the real class lacks. Nothing is
// sent: log lines and recorded exceptions are logged and kept (getRecorded() reads them).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> recorded = new ArrayList<>();
    private volatile boolean collectionEnabled = true;
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public static FirebaseCrashlytics a() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, "log: " + message);
        keep("log: " + message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.w(TAG, "recordException", throwable);
        keep("exception: " + throwable);
    }

    /**
     * Only logs here; Firebase Crashlytics uploads the cached reports at this call.
     */
    public void sendUnsentReports() {
        Log.i(TAG, "sendUnsentReports: nothing is sent (collection " + (collectionEnabled ? "on" : "off") + ")");
    }

    /**
     * Kept and logged only; no report carries it, unlike Firebase Crashlytics.
     */
    public void setUserId(String id) {
        this.userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    /**
     * Only kept in memory for the log line of sendUnsentReports; Firebase Crashlytics persists
     * this setting across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public void c(String message) {
        log(message);
    }

    public void d(Throwable throwable) {
        recordException(throwable);
    }

    public void e() {
        sendUnsentReports();
    }

    public void g(String id) {
        setUserId(id);
    }

    /** What was logged and recorded so far, oldest first. */
    public List<String> getRecorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    private void keep(String entry) {
        synchronized (recorded) {
            recorded.add(entry);
        }
    }
}
