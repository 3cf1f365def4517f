// Stand-in for Launcher3 (the launcher host, not served): general launcher utilities.
package com.android.launcher3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.TransactionTooLargeException;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class r1_2 {
    /** Running on Android 7.0 or later. */
    public static final boolean k = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    private r1_2() {
    }

    /** Clamps value to [lowerBound, upperBound]. */
    public static int b(int value, int lowerBound, int upperBound) {
        return Math.max(lowerBound, Math.min(value, upperBound));
    }

    /** dp to whole pixels, rounded. */
    public static int g(float dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /** Whether this app is the default home app. */
    public static boolean I(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** The launcher's own preferences. */
    public static SharedPreferences u(Context context) {
        return context.getSharedPreferences("com.android.launcher3.prefs", Context.MODE_PRIVATE);
    }

    /** The text without surrounding white space (including non-breaking spaces); null stays null. */
    public static String Y(CharSequence s) {
        if (s == null) {
            return null;
        }
        return s.toString().replaceAll("^[\\s\\u00a0]+|[\\s\\u00a0]+$", "");
    }

    /**
     * Whether the exception is a binder failure (a reply too large or a dead system service),
     * which a loader may drop.
     */
    public static boolean z(Exception e) {
        Throwable cause = e.getCause();
        return cause instanceof TransactionTooLargeException || cause instanceof DeadObjectException;
    }

    /** Whether the home screen may rotate: the launcher's "pref_allowRotation" setting, off by default. */
    public static boolean y(Context context) {
        return u(context).getBoolean("pref_allowRotation", false);
    }
}
