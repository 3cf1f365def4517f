// Stand-in for Launcher3 (the launcher host, not served): platform-level switches and small helpers.
package com.android.launcher3;

import android.os.Build;
import android.util.DisplayMetrics;

public final class FeatureFlags {
    public static final boolean ATLEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /** From Android 5.1 on, invalidating a view's outline also redraws the view. */
    public static final boolean OUTLINE_INVALIDATION_REDRAWS =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

    private FeatureFlags() {
    }

    public static int pxFromDp(float size, DisplayMetrics metrics) {
        return r1_2.g(size, metrics);
    }

    public static int boundToRange(int value, int lowerBound, int upperBound) {
        return r1_2.b(value, lowerBound, upperBound);
    }
}
