/*
 * Static precondition checks for the game library: detecting whether either booster package is
 * installed, and failing fast with NullPointerException messages when the manager, its context or
 * a fetched object is null.
 */
package com.valsalor.gamelibrary;

import android.content.Context;
import android.os.Looper;

import java.util.Objects;

class GameLibraryChecks {
    private static boolean initialized = false;

    /**
     * Both lookups always run, and either package being present is enough; any exception from
     * getApplicationInfo, such as a missing package, just leaves that flag false.
     */
    static boolean isGameBoosterInstalled(Context context) {
        boolean gbInstalledDev = false;
        boolean gbInstalledProd = false;

        try {
            context.getPackageManager().getApplicationInfo("com.valsalor.gamebooster3", 0);
            gbInstalledProd = true;
        } catch (Exception ignored) {}

        try {
            context.getPackageManager().getApplicationInfo("com.valsalor.gamebooster3.dev", 0);
            gbInstalledDev = true;
        } catch (Exception ignored) {}
        return gbInstalledProd || gbInstalledDev;
    }

    static void checkInitialized(GameLibraryManager gameLibrary) {
        Objects.requireNonNull(gameLibrary, "\"GameLibrary.init()\" must be called before using this library.");
        Objects.requireNonNull(gameLibrary.getContext(), "\"GameLibrary.init()\" called but context is still null. Probably leaked.");

        if (isGameBoosterInstalled(gameLibrary.getContext())) {
            // The flag is set at most once, only on the main thread, and only when a booster
            // package is present.
            if (!initialized && Looper.myLooper() == Looper.getMainLooper()) {
                initialized = true;
            }
        }
    }

    static void requireObject(Object o) {
        Objects.requireNonNull(o, "The object you are trying to fetch is null.");
    }
}
