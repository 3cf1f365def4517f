// Stand-in for Launcher3 (the launcher host, not served): launcher start-up helpers.
package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class LauncherUtils {
    private LauncherUtils() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return r1_2.u(context);
    }

    /** Notes that the launcher activity could not be started (the caller retries). */
    public static void onLaunchFailed(Context context) {
        Log.w("Launcher", "launcher activity could not be started");
    }
}
