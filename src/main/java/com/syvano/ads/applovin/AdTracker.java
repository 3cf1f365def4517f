/*
 * A tracker is built only through create, which also registers it for activity lifecycle
 * callbacks. The loader calls onInterstitialShown when an ad is shown, and the next resumed
 * activity uses up that mark by posting prepareInterstitialReload to the main thread after the
 * delay.
 */
package com.syvano.ads.applovin;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import app.prefs.ActivityLifecycleListener;
import app.util2.CollectionUtils;

/**
 * Watches the app's activities for the return from a shown interstitial. If the ad still counts as
 * showing 2 s after an activity resumed (its hidden callback was lost), the loader runs the hidden
 * path and reinitializes the interstitial.
 */
class AdTracker implements ActivityLifecycleListener {
    private static final long HIDDEN_TIMEOUT_MS = 2000L;

    private final ApplovinMaxAdLoader loader;
    private boolean interstitialShown = false;

    private AdTracker(ApplovinMaxAdLoader loader) {
        this.loader = loader;
    }

    static AdTracker create(ApplovinMaxAdLoader loader, Application application) {
        AdTracker tracker = new AdTracker(loader);
        application.registerActivityLifecycleCallbacks(tracker);
        return tracker;
    }

    void onInterstitialShown() {
        interstitialShown = true;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (interstitialShown) {
            // The flag is cleared before posting, so only the first resume after a show schedules
            // the check; later resumes post nothing until onInterstitialShown is called again.
            interstitialShown = false;
            CollectionUtils.postDelayedMain(HIDDEN_TIMEOUT_MS, loader::prepareInterstitialReload);
        }
    }
}
