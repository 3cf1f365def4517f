package app.billing;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.syvano.webservice.responses.SubscriptionPurchase;

/**
 * getPurchase may return null, so read it through a null check.
 */
public interface SubscriptionStatus {
    boolean isActive();

    String name();

    @Nullable Purchase getPurchase();

    String getSku();

    /**
     * The purchase may be null, as in withPurchase.
     */
    SubscriptionStatus merge(SubscriptionStatus other, @Nullable Purchase purchase);

    String getPriceText(Context context, Purchase purchase, SubscriptionPurchase product);

    String getTitle(Context context);

    /**
     * May be null; callers must handle a missing expiry time.
     */
    @Nullable Long getExpiryTime(SubscriptionPurchase product, boolean forApp);

    boolean isFree();

    boolean isTrial();

    boolean isSubscription();

    boolean isLifetime();

    boolean isPending();

    SubscriptionStatus withPurchase(@Nullable Purchase purchase);

    SubscriptionStatus copy();

    // The names the purchase module calls these members by.
    default SubscriptionStatus toStatus(@Nullable Purchase purchase) { return withPurchase(purchase); }
    default SubscriptionStatus setPurchase(@Nullable Purchase purchase) { return withPurchase(purchase); }
    default SubscriptionStatus withPlan(SubscriptionStatus plan, @Nullable Purchase purchase) { return merge(plan, purchase); }
}
