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
    // A premium state is an active one; an entitled one is an active subscription (a trial, grace
    // period or paid plan, not a lifetime purchase).
    default boolean isPremium() { return isActive(); }
    default boolean isEntitled() { return isActive() && isSubscription(); }
    // Grace period and account hold are dispatched again even when unchanged, so hosts show them.
    default boolean isForceDispatch() { return isPending(); }
    default SubscriptionStatus getDispatchStatus() { return copy(); }
    default SubscriptionStatus withPlan(SubscriptionStatus plan, @Nullable Purchase purchase) { return merge(plan, purchase); }
}
