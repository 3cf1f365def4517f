package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VerifiedPurchaseTest {
    @Test
    public void aPurchaseIsVerifiedAcknowledgedAndTurnsThePremiumOn() throws Exception {
        Application app = Purchases.start();
        AckEvents ack = new AckEvents();
        PurchaseManager.addAcknowledgementListener(ack);
        assertFalse(PurchaseManager.isPremiumUser());

        BillingClient.testPurchase(app, "subs", Purchases.YEARLY);
        PurchaseManager.requestQueryPurchases(app, true, null);
        Purchases.waitFor(() -> ack.events.contains("acknowledged") && PurchaseManager.isPremiumUser());

        // Verified by the web service stand-in, then acknowledged through the billing client.
        assertEquals(Arrays.asList("started 1", "verified", "acknowledged", "finished"), ack.events);
        assertTrue(PurchaseManager.isPremiumUser());
    }
}
