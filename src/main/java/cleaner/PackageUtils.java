/*
 * Answers two questions for the cleaner: whether a package's processes may be stopped, and how
 * large an APK file is.
 */
package cleaner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Package checks of the storage cleaner.
 */
public class PackageUtils {

    /**
     * True for packages the cleaner leaves alone: this app itself and system apps (their
     * processes cannot be ended).
     */
    public static boolean isExcluded(String packageName, Context context) {
        if (packageName == null) return true;
        // This app's own package is always excluded, so the cleaner never stops itself.
        if (packageName.equals(context.getPackageName())) return true;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is not treated as excluded.
            return false;
        }
    }

    /**
     * Size in bytes of the APK file at path; 0 when it does not exist.
     */
    public static long getApkSize(String path) {
        return new File(path).length();
    }
}
