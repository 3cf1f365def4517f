/*
 * Holds a static entry point that takes a purchase state listener, a purchase, and whether that
 * purchase is still ongoing.
 */
package app.premium;

import com.android.billingclient.api.Purchase;
import com.syvano.purchases.PurchaseTracker;

public final class PurchaseResultHandler {

    public static void notifyPurchase(PurchaseTracker.StateListener stateListener,
                                      Purchase purchase,
                                      boolean isOngoingPurchase) {
    }

}
