/*
 * Logs one analytics event for a DialogHost when the superclass reports that focus was gained: a
 * screen view once analytics is initialized, and a plain event otherwise.
 */
package com.syvano.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.analytics.BGNAnalytics;

public class FragmentFocusEvent extends FocusLifecycleListener {
    private final String eventName;
    public FragmentFocusEvent(@NonNull DialogHost host, @NonNull String eventName) {
        super(host);
        this.eventName = eventName;
    }

    @Override
    public void onFocusGained() {
        if(BGNAnalytics.isInitialized()){
            BGNAnalytics.logScreenView(getSafeContext(), eventName, true);
        } else {
            BGNAnalytics.event(getSafeContext(),eventName).log();
        }
    }

    public static void track(@NonNull DialogHost host, @Nullable String eventName){
        // The name goes through ScreenNames first, and the created listener is not stored here.
        new FragmentFocusEvent(host, ScreenNames.toScreenName(eventName));
    }
}
