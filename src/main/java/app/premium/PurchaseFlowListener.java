package app.premium;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.Purchase;

/**
 * Listener for the results of a purchase.
 */
public interface PurchaseFlowListener extends app.billing.PurchaseListener, app.billing.ActivityHolder {

    /**
     * Called when a purchase completed successfully.
     *
     * @param purchase The purchase information, if available.
     */
    void onPurchaseSuccess(@Nullable Purchase purchase);

    /**
     * Called when a purchase failed.
     *
     * @param purchase The purchase that failed, if available.
     */
    void onPurchaseFailed(@Nullable Purchase purchase);

    /**
     * Called when a purchase was restored.
     *
     * @param purchase The restored purchase.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void onPurchaseRestored(@Nullable Purchase purchase);

    /**
     * Called when a purchase is pending.
     *
     * @param purchase The purchase that is pending.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void onPurchasePending(@Nullable Purchase purchase);

    /**
     * Called when a purchase was canceled.
     *
     * @param purchase The canceled purchase.
     */
    void onPurchaseCanceled(@Nullable Purchase purchase);

    /**
     * Reports changes to an existing purchase. Like restore and pending, it is restricted to the
     * library group.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void onPurchaseUpdated(@Nullable Purchase purchase);
}
