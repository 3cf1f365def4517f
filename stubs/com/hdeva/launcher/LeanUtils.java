// Stand-in for the Lean launcher host's utilities (com.hdeva.launcher, not served): reports errors
// and reloads or restarts the running launcher.
package com.hdeva.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.launcher3.LauncherActivity;
import com.android.launcher3.r1_2;

public final class LeanUtils {
    private LeanUtils() {
    }

    /** Reports an error the launcher survives. */
    public static void reportNonFatal(Throwable t) {
        Log.w("LeanUtils", "non-fatal", t);
    }

    /** Ends the running launcher and starts the home screen afresh in a new task. */
    public static void restart(Context context) {
        LauncherActivity launcher = LauncherActivity.getRunning();
        if (launcher != null) {
            launcher.finish();
        }
        context.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Makes the launcher load its workspace again: at once when it runs, else at its next start. */
    public static void reload(Context context) {
        r1_2.u(context).edit().putBoolean("pref_reload_workspace", true).apply();
        LauncherActivity launcher = LauncherActivity.getRunning();
        if (launcher != null) {
            launcher.recreate();
        }
    }

    /** Applies the theme settings to the running launcher; false when no launcher runs to take them. */
    public static boolean reloadTheme(Context context) {
        LauncherActivity launcher = LauncherActivity.getRunning();
        if (launcher == null || launcher.isFinishing()) {
            return false;
        }
        launcher.recreate();
        return true;
    }
}
