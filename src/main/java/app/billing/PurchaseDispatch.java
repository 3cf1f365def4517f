/*
 * Holds the bodies behind PurchaseListener's default methods. The four dispatch methods return
 * without using their arguments, so those listener defaults do nothing. shouldNotify answers true
 * for every listener, and isEnabled and isDebug answer false.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchaseDispatch {

    public static void dispatchVerifyCallback(PurchaseListener callback, boolean isActive) {
    }

    public static void dispatchPurchasesReady(PurchaseListener callback) {
    }

    public static void dispatchPurchasesUpdatedCallback(PurchaseListener callback, BillingResult result,
                                                        List<Purchase> purchases) {
    }

    public static void dispatchPurchaseStateChanged(PurchaseListener callback,
                                                    SubscriptionStatus old,
                                                    SubscriptionStatus now) {
    }

    /**
     * Backs shouldInitializeBillingClient, so a listener that keeps the default always asks for
     * billing to be initialized.
     */
    public static boolean shouldNotify(PurchaseListener callback) {
        return true;
    }

    public static boolean isEnabled(PurchaseListener callback) {
        return false;
    }

    public static boolean isDebug(PurchaseListener callback) {
        return false;
    }
}
