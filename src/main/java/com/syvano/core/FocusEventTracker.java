/*
 * Logs one analytics event for a BaseActivity when the superclass reports its first focus: a
 * screen view once analytics is initialized, and a plain event otherwise.
 */
package com.syvano.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.analytics.BGNAnalytics;

public class FocusEventTracker extends FocusTrackingCallbacks {
    private final String eventName;

    private FocusEventTracker(@NonNull BaseActivity host, @NonNull String eventName) {
        super(host);
        this.eventName = eventName;
    }

    @Override
    public void onFirstFocus() {
        if (BGNAnalytics.isInitialized()) {
            BGNAnalytics.logScreenView(getContextIfAlive(), eventName, true);
        } else {
            BGNAnalytics.event(getContextIfAlive(), eventName).log();
        }
    }

    public static void track(@NonNull BaseActivity host, @Nullable String eventName) {
        // The name is normalized by ScreenNames, and the created tracker is not stored here.
        new FocusEventTracker(host, ScreenNames.toScreenName(eventName));
    }
}
