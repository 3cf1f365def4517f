/*
 * Test helpers that let background billing work finish under Robolectric by turning the main
 * looper while polling a condition. They also wait until the application's purchase manager has
 * the yearly product's details.
 */
package purchases3;

import android.app.Application;

import com.syvano.purchases.PurchaseManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import mobi.bgn.launcher.LauncherApplication;

/** Waits on the purchase manager the application's start sets up with its yearly subscription. */
public final class Purchases {
    static final String YEARLY = LauncherApplication.SKU_YEARLY;

    private Purchases() {
    }

    /** Runs the main looper until the condition holds or 60 s have passed. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2400 rounds of 25 ms give the 60 s limit. On timeout it returns quietly, so callers
        // assert the condition again afterwards.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** Waits until the product details have come from the billing client. */
    static Application start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> PurchaseManager.getSkuDetails(YEARLY) != null);
        return app;
    }
}
