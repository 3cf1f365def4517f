/*
 * Runs onFirstFocus at most once per start of the activity, at the moment the activity is both
 * resumed and holds window focus, whichever of those two events arrives second. It registers
 * itself with the activity on construction and unregisters when the activity is destroyed. A
 * creation from saved state blocks the call until a later start clears the restore flag.
 */
package com.syvano.core;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class FocusTrackingCallbacks implements LifecycleListener<BaseActivity> {

    private final BaseActivity activity;
    /**
     * One-shot guard for onFirstFocus. It is re-armed only in onStart.
     */
    private boolean resumeHandled = false;
    /**
     * Last known focus, so that onWindowFocusChanged reacts only to a gain and not to a repeated
     * true.
     */
    private boolean hadWindowFocus = false;
    private boolean restoringState = false;
    private boolean startedOnce = false;

    public FocusTrackingCallbacks(BaseActivity activity) {
        this.activity = activity;
        activity.addLifecycleCallbacks(this);
    }

    /**
     * Returns null once the activity is finishing or destroyed, so callers must check before use.
     */
    protected final Context getContextIfAlive() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return null;
    }

    @Override
    public void onStart(@NonNull BaseActivity lifecycleOwner) {
        // Each start re-arms the one-shot; every start after the first clears the restore flag, so
        // a later start can fire even after a restored creation.
        resumeHandled = false;
        if (startedOnce) {
            restoringState = false;
        }
        startedOnce = true;
        hadWindowFocus = lifecycleOwner.hasWindowFocus();
    }

    @Override
    public void onResume(@NonNull BaseActivity lifecycleOwner) {
        // Resumed with focus fires here. A resume without focus waits for the focus gain below.
        if (!restoringState && lifecycleOwner.hasWindowFocus() && !resumeHandled) {
            onFirstFocus();
            resumeHandled = true;
        }

        hadWindowFocus = lifecycleOwner.hasWindowFocus();
    }

    @Override
    public void onWindowFocusChanged(@NonNull BaseActivity lifecycleOwner, boolean hasFocus) {
        // The resumed check stops a focus gain between start and resume from firing early;
        // onResume handles that case.
        if (hasFocus && !hadWindowFocus && !restoringState && lifecycleOwner.isActivityResumed() && !resumeHandled) {
            onFirstFocus();
            resumeHandled = true;
        }

        hadWindowFocus = hasFocus;
    }

    @Override
    public void onCreate(@NonNull BaseActivity lifecycleOwner, @Nullable Bundle savedInstanceState) {
        // Any non-null bundle counts as restoring, even an empty one.
        restoringState = savedInstanceState != null;
    }

    @Override
    public void onDestroyed(@NonNull BaseActivity lifecycleOwner) {
        lifecycleOwner.removeLifecycleCallbacks(this);
    }

    @Override
    public void onPause(@NonNull BaseActivity lifecycleOwner) {
        hadWindowFocus = lifecycleOwner.hasWindowFocus();
    }

    // Called once the activity is resumed and holds window focus, unless state is being restored.
    public abstract void onFirstFocus();
}
