/*
 * Read-only view of the premium flag, trial expiry and optional subscription status.
 */
package app.premium;

import androidx.annotation.Nullable;

import app.billing.SubscriptionStatus;

public interface PremiumState {

    boolean isPremium();

    boolean isTrialExpired();

    @Nullable
    SubscriptionStatus getPurchaseStore();
}
