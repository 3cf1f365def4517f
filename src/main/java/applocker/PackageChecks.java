/*
 * Static helpers that report whether the locker package is installed and guard that the singleton
 * and its context exist.
 */
package applocker;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

class PackageChecks {
    /**
     * getApplicationInfo throws NameNotFoundException for a missing package, which leaves the
     * result false.
     */
    static boolean isAppLockerInstalled(Context context) {
        boolean isInstalled = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getApplicationInfo("com.martianmode.applock", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return isInstalled;
    }

    /**
     * Throws NullPointerException with a hint when init was never called or the instance has no
     * context.
     */
    static void checkInitialized(AppLockerLibrary instance) {
        Objects.requireNonNull(instance, "Singleton object cannot be null. Have you forget to call AppLockerLibrary.init() ?");
        Objects.requireNonNull(instance.getContext(), "Singleton is not null but context is null. Probably a leak happened.");
    }
}
