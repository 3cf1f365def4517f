package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Extends BillingInitPolicy, so every listener also answers shouldInitializeBillingClient.
 */
public interface PurchaseListener extends BillingInitPolicy {
    void onPurchasesUpdated();

    void onPurchasesReady(List<SkuDetails> list);

    void onPurchasesCheckFinished();

    void onPurchasesUpdatedCallback(BillingResult result, List<Purchase> list);

    void onPurchaseVerifyCallback(boolean isActive);

    /**
     * Both the previous and the new status are passed.
     */
    void onPurchaseStateChanged(SubscriptionStatus oldStatus, SubscriptionStatus newStatus);

    boolean isRemoveAllInstances();

    boolean isListenAllChanges();
}
