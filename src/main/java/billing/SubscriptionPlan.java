/*
 * Maps each purchase state to three fixed traits: whether it grants premium, which Kind it is, and
 * its title string. The is* checks, the expiry countdown and the price text are derived from these
 * traits. Each constant also holds the last Purchase handed to withPurchase; enum constants are
 * single shared instances, so every holder of the same state sees that purchase. merge decides
 * which of two states survives and attaches the new purchase to the survivor.
 */
package billing;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.android.billingclient.api.Purchase;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.text.NumberFormat;
import java.util.Currency;

import app.billing.SubscriptionStatus;
import mobi.bgn.launcher.R;

/**
 * The states a user's purchase can be in, as the purchase web service's answers are read. Each
 * state carries the purchase it was last set with. A state is active when the user is entitled to
 * premium in it: a running subscription or trial, a grace period, a subscription canceled but not
 * yet ended, a scheduled pause that has not started, or the lifetime in-app product.
 */
public enum SubscriptionPlan implements SubscriptionStatus {
    UNKNOWN(false, Kind.FREE, R.string.plan_free),
    UNKNOWN_FREE(false, Kind.FREE, R.string.plan_free),
    UNKNOWN_PREMIUM(true, Kind.SUBSCRIPTION, R.string.plan_premium),
    NO_SUBSCRIPTIONS(false, Kind.FREE, R.string.plan_free),
    SUBSCRIBED(true, Kind.SUBSCRIPTION, R.string.plan_premium),
    SUBSCRIBED_PAUSE_INITIATED(true, Kind.SUBSCRIPTION, R.string.plan_premium),
    FREE_TRIAL(true, Kind.TRIAL, R.string.plan_trial),
    FREE_TRIAL_PAUSE_INITIATED(true, Kind.TRIAL, R.string.plan_trial),
    GRACE_PERIOD(true, Kind.PENDING, R.string.plan_grace_period),
    ACCOUNT_HOLD(false, Kind.PENDING, R.string.plan_account_hold),
    PAUSED(false, Kind.SUBSCRIPTION, R.string.plan_paused),
    CANCELED(true, Kind.SUBSCRIPTION, R.string.plan_canceled),
    CANCELED_SYSTEM(false, Kind.SUBSCRIPTION, R.string.plan_expired),
    EXPIRED(false, Kind.SUBSCRIPTION, R.string.plan_expired),
    REVOKED(false, Kind.SUBSCRIPTION, R.string.plan_expired),
    IN_APP_PURCHASE(true, Kind.LIFETIME, R.string.plan_lifetime);

    /**
     * Groups the states. isSubscription counts TRIAL and PENDING too, so a grace period or account
     * hold reports as a subscription, while FREE and LIFETIME never do.
     */
    private enum Kind {FREE, TRIAL, SUBSCRIPTION, PENDING, LIFETIME}

    private final boolean active;
    private final Kind kind;
    @StringRes
    private final int title;
    /**
     * Volatile, so a purchase set on one thread is seen by readers on another.
     */
    @Nullable
    private volatile Purchase purchase;

    SubscriptionPlan(boolean active, Kind kind, @StringRes int title) {
        this.active = active;
        this.kind = kind;
        this.title = title;
    }

    /** The plan of a user of whom nothing is known to be bought. */
    public static SubscriptionPlan defaultPlan() {
        return NO_SUBSCRIPTIONS;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Nullable
    @Override
    public Purchase getPurchase() {
        return purchase;
    }

    @Override
    public String getSku() {
        // The purchase is read once into a local, so the null check and the sku lookup see the
        // same purchase even if withPurchase replaces it meanwhile.
        Purchase current = purchase;
        return current == null || current.getSkus().isEmpty() ? "" : current.getSkus().get(0);
    }

    /**
     * Of two purchases' states, an active one wins; otherwise the later one (other) is kept. The
     * purchase goes with the state kept.
     */
    @Override
    public SubscriptionStatus merge(SubscriptionStatus other, @Nullable Purchase purchase) {
        // For example, SUBSCRIBED merged with EXPIRED keeps SUBSCRIBED and ignores the purchase
        // argument. EXPIRED merged with SUBSCRIBED, or two inactive states, returns other with the
        // purchase attached.
        if (isActive() && !other.isActive()) {
            return this;
        }
        return other.withPurchase(purchase);
    }

    /** The price the web service reports for the purchase, in its currency; "" without one. */
    @Override
    public String getPriceText(Context context, Purchase purchase, SubscriptionPurchase product) {
        if (product == null || product.getPriceCurrencyCode() == null || product.getPriceAmountMicros() == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(context.getResources().getConfiguration().getLocales().get(0));
        format.setCurrency(Currency.getInstance(product.getPriceCurrencyCode()));
        // The micros string is parsed as a long and divided by a million, so "4990000" with
        // currency USD formats the amount 4.99 in the first configured locale.
        return format.format(Long.parseLong(product.getPriceAmountMicros()) / 1e6);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(title);
    }

    /**
     * For an active subscription state, the time left until it ends (forApp: until premium ends in
     * the app, grace period included). Null for other states, without a response, or when already
     * ended.
     */
    @Nullable
    @Override
    public Long getExpiryTime(SubscriptionPurchase product, boolean forApp) {
        if (product == null || !active || kind == Kind.LIFETIME || kind == Kind.FREE) {
            return null;
        }
        // Subtracts the current time the response carries, not the device clock. For example,
        // expiry 10,000 ms and current 4,000 ms give 6,000; a result of 0 or less yields null.
        long remaining = product.getExpiryTime(!forApp) - product.getCurrentTimeMillis();
        return remaining > 0 ? remaining : null;
    }

    @Override
    public boolean isFree() {
        return kind == Kind.FREE;
    }

    @Override
    public boolean isTrial() {
        return kind == Kind.TRIAL;
    }

    @Override
    public boolean isSubscription() {
        return kind == Kind.SUBSCRIPTION || kind == Kind.TRIAL || kind == Kind.PENDING;
    }

    @Override
    public boolean isLifetime() {
        return kind == Kind.LIFETIME;
    }

    @Override
    public boolean isPending() {
        return kind == Kind.PENDING;
    }

    @Override
    public SubscriptionStatus withPurchase(@Nullable Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    /** A state is one constant, so its copy is itself. */
    @Override
    public SubscriptionStatus copy() {
        return this;
    }
}
