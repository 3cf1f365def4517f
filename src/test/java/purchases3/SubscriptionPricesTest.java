package purchases3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.SkuDetails;
import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionPricesTest {
    @Test
    public void theSubscriptionComesWithItsPrice() throws Exception {
        Purchases.start();

        SkuDetails details = PurchaseManager.getSkuDetails(Purchases.YEARLY);
        assertNotNull(details);
        // The stand-in's price of 1.00 is shown as 0.99.
        String price = PurchaseManager.getFormattedPrice(details);
        assertTrue(price, price.contains("0.99"));
        assertFalse(PurchaseManager.isPremiumUser());
    }
}
