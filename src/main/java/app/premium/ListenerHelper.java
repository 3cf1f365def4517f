/*
 * Groups static entry points that take a purchase verify listener and an optional exception; one
 * of them also takes the purchase info concerned.
 */
package app.premium;

import androidx.annotation.Nullable;

import model.PurchaseInfo;
import com.syvano.purchases.PurchaseTracker;

public final class ListenerHelper {

    public static void handleError(PurchaseTracker.PurchaseVerifyListener verifyListener,
                                   @Nullable Exception error) {
    }


    public static void handleErrorWithResult(PurchaseTracker.PurchaseVerifyListener verifyListener,
                                             @Nullable Exception error,
                                             PurchaseInfo purchaseInfo) {
    }

}
