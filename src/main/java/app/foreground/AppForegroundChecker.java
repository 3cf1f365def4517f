package app.foreground;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.RestrictTo;

import java.util.List;

import app.util2.Logger;

/**
 * Provides methods to determine whether the app is foregrounded or backgrounded.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppForegroundChecker {
    private static final String TAG = AppForegroundChecker.class.getSimpleName();
    private static final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    private static final long[] memoryValues = new long[2];

    public static boolean isProcessForeground(ActivityManager am, String processName) {
        if (am == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        // Both a missing ActivityManager and a null process list are treated as not foreground.
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Prefix match, so processes named with a suffix after the package also count. The
            // first match decides, and later ones are never checked.
            if (info.processName.startsWith(processName)) {
                // Foreground, foreground-service and perceptible processes count as foreground.
                if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
                        && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                        && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26) {
                    Logger.logDebug(TAG, "isAppOnForeground: Returning false for value: " + info.importance);
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the app is in the foreground.
     *
     * <p>
     * <b>Beware</b> the return value of this class is a best guess. Depending on the manufacturer and versions
     * of Android this value might not be accurate.
     * </p>
     *
     * @param context A {@link Context}.
     * @return True if the app is in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        if (context == null) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        // The package name doubles as the process-name prefix.
        return isProcessForeground(am, packageName);
    }

    public static boolean isProcessVisible(ActivityManager am, String processName) {
        if (am == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // A process that is only perceptible or running a foreground service counts as
            // foreground above but not as visible here.
            if (info.processName.startsWith(processName)) {
                // Only foreground and visible processes count.
                if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    Logger.logDebug(TAG, "isAppOnForeground: Returning false for value: " + info.importance);
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the app is visible to the user.
     *
     * <p>
     * <b>Beware</b> the return value of this class is a best guess. Depending on the manufacturer
     * and versions of Android this value might not be accurate.
     * </p>
     *
     * @param context A {@link Context}.
     * @return True if the app is visible.
     */
    public static boolean isPackageVisible(Context context) {
        if (context == null) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        return isProcessVisible(am, packageName);
    }

}
