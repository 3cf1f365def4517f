package purchases3;

import android.app.Application;

import androidx.annotation.Nullable;

import app.billing.SubscriptionStatus;
import app.premium.PremiumHost;

/** The application the purchase manager requires: a PremiumHost that supplies no status of its own. */
public class PurchasesTestApplication extends Application implements PremiumHost {
    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isTrialExpired() {
        return false;
    }

    @Nullable
    @Override
    public SubscriptionStatus getPurchaseStore() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
