/*
 * Holds the inherited boost animation screen in portrait; every other behaviour comes from the
 * base activity.
 */
package com.valsalor.leftscreenscan;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.boost.BoostAnimationBaseActivity;

/**
 * The boost/clean animation screen held in portrait, used while the launcher does not allow
 * rotation.
 */
public class BoostAnimationActivityLocked extends BoostAnimationBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Requested before super.onCreate, so the lock is in place before the base activity sets
        // itself up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
