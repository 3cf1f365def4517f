/*
 * Receives purchase and product-list events. Implementers must supply onPurchasesUpdated and
 * onPurchasesReady; every other method has a default that forwards to PurchaseDispatch with the
 * listener itself.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Extends BillingInitPolicy, so every listener also answers shouldInitializeBillingClient. The
 * default bodies are PurchaseDispatch's.
 */
public interface PurchaseListener extends BillingInitPolicy {
    void onPurchasesUpdated();

    void onPurchasesReady(List<SkuDetails> list);

    /**
     * Forwards to dispatchPurchasesReady, which, unlike onPurchasesReady, takes no product list.
     */
    default void onPurchasesCheckFinished() { PurchaseDispatch.dispatchPurchasesReady(this); }

    default void onPurchasesUpdatedCallback(BillingResult result, List<Purchase> list) { PurchaseDispatch.dispatchPurchasesUpdatedCallback(this, result, list); }

    default void onPurchaseVerifyCallback(boolean isActive) { PurchaseDispatch.dispatchVerifyCallback(this, isActive); }

    default void onPurchaseStateChanged(SubscriptionStatus oldStatus, SubscriptionStatus newStatus) { PurchaseDispatch.dispatchPurchaseStateChanged(this, oldStatus, newStatus); }

    /**
     * Both flags below default to false through PurchaseDispatch, and
     * shouldInitializeBillingClient defaults to true; override them to change that.
     */
    default boolean isRemoveAllInstances() { return PurchaseDispatch.isEnabled(this); }

    default boolean isListenAllChanges() { return PurchaseDispatch.isDebug(this); }

    @Override
    default boolean shouldInitializeBillingClient() { return PurchaseDispatch.shouldNotify(this); }
}
