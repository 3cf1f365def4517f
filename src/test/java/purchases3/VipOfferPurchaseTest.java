/*
 * Checks that, with a yearly subscription already held, opening the initial VIP screen gets it
 * verified and acknowledged, makes the user premium and closes the screen. The listener is added
 * and the purchase made before the activity is built, so the whole event sequence from "started 1"
 * on is recorded.
 */
package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.vip.VIPActivityInitialProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VipOfferPurchaseTest {
    @Test
    public void aHeldPurchaseIsVerifiedAcknowledgedAndTheOfferCloses() throws Exception {
        AckEvents ack = new AckEvents();
        PurchaseManager.addAcknowledgementListener(ack);
        // Purchases.start also waits for the product details, so the purchase is made only once
        // they are loaded.
        BillingClient.testPurchase(Purchases.start(), "subs", Purchases.YEARLY);

        VIPActivityInitialProcess vip = Robolectric.buildActivity(VIPActivityInitialProcess.class).setup().get();
        // The screen closes once the purchase is verified; the acknowledgement ends after that, on another thread.
        Purchases.waitFor(() -> vip.isFinishing() && ack.events.contains("finished"));

        // Verified by the web service stand-in, then acknowledged through the billing client.
        assertEquals(Arrays.asList("started 1", "verified", "acknowledged", "finished"), ack.events);
        assertTrue(PurchaseManager.isPremiumUser());
        assertTrue(vip.isFinishing());
    }
}
