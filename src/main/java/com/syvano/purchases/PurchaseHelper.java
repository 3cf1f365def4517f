/*
 * Static entry points for the library group that pass purchase acknowledgement, verification and
 * update handling to the given overlay, plus stubs and two flag setters on the manager.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.Purchase;

import overlay.OverlayAware;

public final class PurchaseHelper {

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void acknowledgePurchase(OverlayAware overlay, @Nullable Purchase purchase) {
        overlay.processAcknowledgement(purchase);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void verifyPurchase(OverlayAware overlay, @Nullable Purchase purchase) {
        overlay.processVerification(purchase);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void notifyPurchaseUpdated(OverlayAware overlay, @Nullable Purchase purchase) {
        overlay.processUpdate(purchase);
    }

    /**
     * Deprecated stubs that ignore the overlay and return an empty string.
     */
    @Deprecated
    public static String getLegacyName(OverlayAware overlay) {
        return "";
    }

    @Deprecated
    public static String getLegacyTag(OverlayAware overlay) {
        return "";
    }

    /**
     * These callbacks have empty bodies, so calling them has no effect.
     */
    public static void onPurchaseVerified(OverlayAware overlay, @Nullable Purchase purchase) {
    }

    public static void onPurchaseUpdated(OverlayAware overlay, @Nullable Purchase purchase) {
    }

    public static void onPurchaseFailed(OverlayAware overlay, @Nullable Purchase purchase) {
    }

    /**
     * Ignores the overlay and only sets the manager's account-hold dispatched flag to true;
     * disableBilling likewise sets the grace-period dispatched flag.
     */
    public static void enableBilling(OverlayAware overlay) {
        PurchaseManager.setAccountHoldDispatched(true);
    }

    public static void disableBilling(OverlayAware overlay) {
        PurchaseManager.setGracePeriodDispatched(true);
    }

    /**
     * Returns true whatever overlay is passed.
     */
    public static boolean isBillingEnabled(OverlayAware overlay) {
        return true;
    }
}
