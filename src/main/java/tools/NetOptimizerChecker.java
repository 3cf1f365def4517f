/*
 * Counts the companion as installed only if the package manager has a launch intent for it, so an
 * installed package with no launcher activity counts as absent.
 */
package tools;

import android.content.Context;

/**
 * Whether the network optimizer companion app is installed (it can be launched).
 */
public final class NetOptimizerChecker {
    private static final String PACKAGE_NAME = "com.valsalor.netoptimizer";

    private NetOptimizerChecker() {
    }

    public static boolean isInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME) != null;
    }
}
