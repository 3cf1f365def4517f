/*
 * Keeps a reference to the most recent BaseActivity that was created, started or resumed, so
 * callers can get the current activity through getActiveActivity. Activities that are not a
 * BaseActivity are ignored. The reference is cleared only when that same instance is destroyed, or
 * is paused or stopped while finishing or destroyed. Save-state events are handed on to
 * LifecycleDispatcher together with this tracker.
 */
package com.syvano.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.prefs.ActivityLifecycleListener;
import app.prefs.LifecycleDispatcher;
import app.util2.BuildFlags;

class ActiveActivityTracker implements ActivityLifecycleListener {
    private BaseActivity activeActivity;

    /**
     * A BaseActivity answers through its own isDestroyed. Other activities use the platform check
     * only when BuildFlags.supportsIsDestroyed is set, and otherwise fall back to isFinishing.
     */
    private boolean isActivityDestroyed(@NonNull Activity activity) {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).isDestroyed();
        } else if (BuildFlags.supportsIsDestroyed) {
            return activity.isDestroyed();
        } else {
            return activity.isFinishing();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (isBaseActivity(activity)) {
            activeActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // The comparison is by reference, so destroying another activity leaves the tracked one in
        // place. For example, if A is tracked and B is destroyed, A stays tracked.
        if (activeActivity == activity) {
            activeActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // A pause alone does not clear the reference, because a paused activity may resume. It is
        // cleared only if the activity is also finishing or destroyed.
        if (activeActivity == activity && isActivityGone(activity)) {
            activeActivity = null;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (isBaseActivity(activity)) {
            activeActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isBaseActivity(activity)) {
            activeActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (activeActivity == activity && isActivityGone(activity)) {
            activeActivity = null;
        }
    }

    private boolean isBaseActivity(@NonNull Activity activity) {
        return activity instanceof BaseActivity;
    }

    private boolean isActivityGone(@NonNull Activity activity) {
        return activity.isFinishing() || isActivityDestroyed(activity);
    }

    /**
     * Returns null before any BaseActivity has been created, or after the tracked one has gone
     * away.
     */
    @Nullable BaseActivity getActiveActivity() {
        return activeActivity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState);
    }
}
