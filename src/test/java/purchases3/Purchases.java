package purchases3;

import android.app.Application;

import com.syvano.purchases.PurchaseManager;
import com.syvano.purchases.PurchaseManager2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Sets the purchase manager up as the app does, with one yearly subscription, and waits on its work. */
final class Purchases {
    static final String YEARLY = "premium_yearly";

    private Purchases() {
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** Starts the manager and waits until the product details have come from the billing client. */
    static Application start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PurchaseManager.initialize(new PurchaseManager2.Builder(app).setLongSku(YEARLY).build());
        waitFor(() -> PurchaseManager.getSkuDetails(YEARLY) != null);
        return app;
    }
}
