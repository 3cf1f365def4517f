// Stand-in for Launcher3 (the launcher host, not served): device and settings helpers.
package com.android.launcher3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

public final class DeviceUtils {
    public static final boolean adaptiveIconsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** Without adaptive icons the system draws every icon in its own shape. */
    public static final boolean iconShapeLocked = !adaptiveIconsSupported;

    private DeviceUtils() {
    }

    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return r1_2.g(size, metrics);
    }

    public static int dpToPx(float size, DisplayMetrics metrics) {
        return r1_2.g(size, metrics);
    }

    public static boolean isDefaultLauncher(Context context) {
        return r1_2.I(context);
    }

    public static SharedPreferences getPrefs(Context context) {
        return r1_2.u(context);
    }

    /** The optimisation switches live in the launcher's preferences. */
    public static SharedPreferences getOptimizationPrefs(Context context) {
        return r1_2.u(context);
    }

    /** Opens the system screen where the default home app is chosen. */
    public static void openDefaultLauncherSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Notes that the launcher activity could not be started (the caller retries). */
    public static void handleLaunchFailure(Context context) {
        Log.w("Launcher", "launcher activity could not be started");
    }
}
