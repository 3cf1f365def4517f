/*
 * Extends ActivityHolder with a billing switch and purchase event hooks whose defaults pass the
 * screen itself to PurchaseHelper. A screen overrides only the events it handles; acknowledgement
 * and pause do nothing by default.
 */
package overlay;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.syvano.purchases.PurchaseHelper;

/**
 * Implemented by screens that may show purchase flows over themselves.
 */
public interface OverlayAware extends app.billing.ActivityHolder {
    /**
     * Whether the billing client should be connected while this screen is shown.
     */
    boolean shouldInitializeBillingClient();

    // PurchaseHelper holds the default bodies.
    default void processAcknowledgement(@Nullable Purchase purchase) {
    }

    /**
     * Every default takes a nullable purchase and hands it on as it is, so PurchaseHelper receives
     * a null too.
     */
    default void processVerification(@Nullable Purchase purchase) {
        PurchaseHelper.onPurchaseVerified(this, purchase);
    }

    default void processUpdate(@Nullable Purchase purchase) {
        PurchaseHelper.onPurchaseUpdated(this, purchase);
    }

    default void onAccountHold(@Nullable Purchase purchase) {
        PurchaseHelper.enableBilling(this);
    }

    default void onGracePeriod(@Nullable Purchase purchase) {
        PurchaseHelper.disableBilling(this);
    }

    default void onPaused(@Nullable Purchase purchase) {
    }
}
