/*
 * Gives onPurchasesReady an empty body, so subclasses need not implement it; the list is dropped
 * unread.
 */
package purchases;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * A purchase state listener for callers that only hear purchase updates: the SKU details it is
 * handed when purchases are ready are ignored, every other event keeps the listener's defaults.
 */
public abstract class PurchaseListener implements app.billing.PurchaseListener {
    @Override
    public void onPurchasesReady(List<SkuDetails> list) {}
}
