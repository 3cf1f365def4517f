package purchases;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import app.billing.SubscriptionStatus;

/**
 * Purchase state listener with no-op defaults: subclasses override only the events they need. It
 * does not ask for the billing client, and it hears only its own kind of changes.
 */
public abstract class PurchaseListener implements app.billing.PurchaseListener {
    @Override
    public void onPurchasesUpdated() {}

    @Override
    public void onPurchasesReady(List<SkuDetails> list) {}

    @Override
    public void onPurchasesCheckFinished() {}

    @Override
    public void onPurchasesUpdatedCallback(BillingResult result, List<Purchase> list) {}

    @Override
    public void onPurchaseVerifyCallback(boolean isActive) {}

    @Override
    public void onPurchaseStateChanged(SubscriptionStatus oldStatus, SubscriptionStatus newStatus) {}

    @Override
    public boolean isRemoveAllInstances() {
        return false;
    }

    @Override
    public boolean isListenAllChanges() {
        return false;
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return false;
    }
}
