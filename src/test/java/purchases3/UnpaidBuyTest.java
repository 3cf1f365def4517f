package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.billing.PurchaseListener;

@RunWith(RobolectricTestRunner.class)
public class UnpaidBuyTest {
    @Test
    public void aBuyEndsUnpaidAndTheAppStaysFree() throws Exception {
        Purchases.start();
        AtomicReference<BillingResult> update = new AtomicReference<>();
        PurchaseManager.addStateListener(new PurchaseListener() {
            @Override
            public void onPurchasesUpdated() {
            }

            @Override
            public void onPurchasesReady(List<SkuDetails> list) {
            }

            @Override
            public void onPurchasesUpdatedCallback(BillingResult result, List<Purchase> list) {
                update.set(result);
            }

            @Override
            public boolean isListenAllChanges() {
                return true;
            }
        });
        BuyTestActivity host = Robolectric.buildActivity(BuyTestActivity.class).setup().get();

        PurchaseManager.buySecondary(host); // the long (yearly) subscription
        Purchases.waitFor(() -> update.get() != null);

        assertNotNull("the purchase flow was not launched", update.get());
        assertEquals(1, update.get().getResponseCode()); // USER_CANCELED
        assertFalse(PurchaseManager.isPremiumUser());
    }
}
