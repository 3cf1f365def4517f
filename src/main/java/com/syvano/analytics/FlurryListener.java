/*
 * Each time a Flurry session starts, the device advertising ID is fetched and set as the Flurry
 * user ID. A null or empty ID is reported to Crashlytics as an exception but still passed to
 * Flurry.
 */
package com.syvano.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class FlurryListener implements FlurryAgentListener {
    final InitTask initTask;
    final Application app;

    private static void setFlurryUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("UserID is either null or empty."));
        FlurryAgent.setUserId(userId);
    }

    FlurryListener(InitTask initTask, Application app) {
        this.initTask = initTask;
        this.app = app;
    }

    @Override
    public void onSessionStarted() {
        // The ID arrives through the method-reference callback, so the user ID may be set some
        // time after the session has begun.
        BGNAnalytics.fetchAdvertisingIdAsync(app, FlurryListener::setFlurryUserId);
    }
}
