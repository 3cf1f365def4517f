/*
 * Holds the helpers the game library tests share: clearing GameLibraryManager's static instance,
 * installing test packages into Robolectric's package manager, polling the main looper until a
 * condition holds, and a ProgressCallback that records that a scan finished.
 */
package com.valsalor.gamelibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the game library tests: a fresh manager, installed test packages, waiting for a scan. */
final class GameLibraryTestSupport {
    private GameLibraryTestSupport() {
    }

    /** The manager is a process-wide singleton; each test starts from none, on its own application. */
    static void resetManager() throws ReflectiveOperationException {
        // Reaches the private static field instance by name; a rename breaks every test at setUp
        // with NoSuchFieldException.
        Field instance = GameLibraryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }

    static void install(String packageName, String label, boolean game) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies the label without any string resource, so loading the app's
        // label returns this text.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        // Only CATEGORY_GAME marks a game; every other package gets CATEGORY_PRODUCTIVITY.
        packageInfo.applicationInfo.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_PRODUCTIVITY;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the main looper until the condition holds (the scan's network call runs on a background thread). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 60-second deadline bounds the wait. The condition is checked before each idle, so a
        // condition that is already true returns without idling at all.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the background thread time to post its result to the main
            // looper before the next idle.
            Thread.sleep(10);
        }
    }

    /** A scan callback that remembers whether the scan finished. */
    static class FinishCallback implements GameLibraryManager.ProgressCallback {
        /**
         * volatile because onFinish may run on another thread while idleUntil polls this from the
         * test thread. onCancel leaves it false, so a cancelled scan makes a caller waiting on it
         * run into the deadline.
         */
        volatile boolean finished;

        @Override
        public void onUpdate(String message) {
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish() {
            finished = true;
        }

        @Override
        public void onStart() {
        }
    }
}
