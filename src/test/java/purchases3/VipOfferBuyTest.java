/*
 * Opens the main VIP offer screen, waits for the yearly price and presses buy. It then checks that
 * the flow ends unpaid: the billing update carries response code 1, the user is not premium and
 * the screen stays open. A state listener added before the activity starts keeps the BillingResult
 * of the update; its other callbacks do nothing.
 */
package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.vip.VIPActivityMainProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.billing.PurchaseListener;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class VipOfferBuyTest {
    @Test
    public void theOfferShowsTheYearlyPriceAndItsBuyEndsUnpaid() throws Exception {
        // Stays empty until the update arrives; waitFor polls it for a non-null value.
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
        VIPActivityMainProcess vip = Robolectric.buildActivity(VIPActivityMainProcess.class).setup().get();
        TextView price = vip.findViewById(R.id.vipMainPriceText);
        // The price is shown only after the product details arrive, so the text is polled. The
        // assert then repeats the check, with the text as its message.
        Purchases.waitFor(() -> price.getText().toString().contains("0.99"));
        assertTrue(price.getText().toString(), price.getText().toString().contains("0.99"));

        vip.findViewById(R.id.vipMainBuyButton).performClick();
        Purchases.waitFor(() -> update.get() != null);

        assertEquals(1, update.get().getResponseCode()); // USER_CANCELED
        assertFalse(PurchaseManager.isPremiumUser());
        assertFalse(vip.isFinishing());
    }
}
