/*
 * Acts as a one-shot trampoline: on creation it marks the cleaner active, logs a click event,
 * starts the launcher with the application context and closes itself.
 */
package com.valsalor;

import android.app.Activity;
import android.os.Bundle;

import com.syvano.analytics.BGNAnalytics;
import app.launch.ActivityLauncher;

public class StartTurboCleanerActivity extends Activity {
    public static boolean hasLaunched = false;
    public static boolean isCleanerActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isCleanerActive = true;
        super.onCreate(savedInstanceState);
        BGNAnalytics.event(this, "Desktop_Boost_click").send();
        ActivityLauncher.launch(getApplicationContext());
        finish();
    }
}
