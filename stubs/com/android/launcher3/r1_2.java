// Stand-in for Launcher3 (the launcher host, not served): general launcher utilities (preferences,
// default home app checks).
package com.android.launcher3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.TransactionTooLargeException;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.premium.PremiumState;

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

    /**
     * Whether the home intent is not settled yet: it resolves to nothing or to the system's
     * chooser, as right after the user was asked to pick a home app.
     */
    public static boolean B(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName);
    }

    /** Whether this app is not the default home app. */
    public static boolean U(Context context) {
        return !I(context);
    }

    /** Asks the user to make this app the default home app: opens the home app settings. */
    public static void O(Context context) {
        DeviceUtils.openDefaultLauncherSettings(context);
    }

    /**
     * Whether the privacy note is due: the user is not premium and has not yet gone on as a free
     * user from it.
     */
    public static boolean V(Context context) {
        Context app = context.getApplicationContext();
        boolean premium = app instanceof PremiumState && ((PremiumState) app).isPremium();
        return !premium && !p(context).getBoolean("privacy_note_shown", false);
    }

    /** The launcher's own preferences. */
    public static SharedPreferences u(Context context) {
        return context.getSharedPreferences("com.android.launcher3.prefs", Context.MODE_PRIVATE);
    }

    /** The launcher's preferences, as the settings screen writes them (the same file as u). */
    public static SharedPreferences r(Context context) {
        return u(context);
    }

    /** The preferences of this device's launcher state (notes shown, animations played). */
    public static SharedPreferences p(Context context) {
        return context.getSharedPreferences("com.android.launcher3.device.prefs", Context.MODE_PRIVATE);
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
        // The default here is always false; Launcher3 works out the default from the device,
        // allowing rotation on large screens.
        return u(context).getBoolean("pref_allowRotation", false);
    }
}
