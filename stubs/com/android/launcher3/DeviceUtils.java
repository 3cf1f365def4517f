// Stand-in for Launcher3 (the launcher host, not served): device and settings helpers.
package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

public final class DeviceUtils {
    public static final boolean adaptiveIconsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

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
}
