/*
 * Base application that reports premium status through PremiumCheck, reports the trial as never
 * expired and no subscription status of its own, and is always enabled.
 */
package app.premium;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import app.billing.SubscriptionStatus;
import com.valsalor.analyticsmodule.BGNBroadcastProcessor;
import com.syvano.manifest.backupagent.BGNBackupAgent;

public abstract class PremiumApplication extends com.syvano.core.BaseApplication implements
        PremiumHost {

    @Override
    public void onDebugPropertyChanged(String key, boolean isSecure, boolean isActive) {
        super.onDebugPropertyChanged(key, isSecure, isActive);
        // Only the premium debug property is forwarded to BGNBroadcastProcessor, together with its
        // new active state.
        if ("premium".equals(key)) {
            BGNBroadcastProcessor.getInstance().notifyPremiumChanged(this, isActive);
        }
    }

    @Override
    @CallSuper
    public void onCreate() {
        super.onCreate();
        runWhenReady(this::initBackupAgent);
    }

    private void initBackupAgent() {
        BGNBackupAgent.init(this);
    }

    @Override
    public boolean isPremium() {
        return PremiumCheck.isPremium(this);
    }

    @Override
    public boolean isTrialExpired() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        // Final, so subclasses cannot turn the check off.
        return true;
    }

    @Nullable
    @Override
    public SubscriptionStatus getPurchaseStore() {
        return null;
    }
}
