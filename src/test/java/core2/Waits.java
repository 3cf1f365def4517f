/*
 * Polls a condition up to 1200 times, 50 ms apart, which is about a minute. It idles the main
 * looper before each check, so work posted back to the main thread can finish.
 */
package core2;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for work the code hands to its background threads, running the main looper meanwhile. */
public final class Waits {
    private Waits() {
    }

    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep is real time, which gives background threads a chance to run.
            Thread.sleep(50);
        }
        // Checks once more after the last wait and returns false rather than throwing, leaving the
        // assertion to the caller.
        return condition.getAsBoolean();
    }
}
