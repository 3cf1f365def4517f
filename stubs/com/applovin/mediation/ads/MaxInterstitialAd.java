// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): an interstitial ad, backed by MaxFullscreenAdImpl (placeholder ad, loaded after a post to the main looper).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.lang.ref.WeakReference;

public class MaxInterstitialAd {
    /** The activity fullscreen ads show over. */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    private final MaxFullscreenAdImpl impl;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        activityRef = new WeakReference<>(activity);
        this.impl = new MaxFullscreenAdImpl(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        impl.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        impl.setRevenueListener(listener);
    }

    public void setLocalExtraParameter(String key, Object value) {
        impl.setLocalExtraParameter(key, value);
    }

    public void loadAd() {
        impl.loadAd();
    }

    public boolean isReady() {
        return impl.isReady();
    }

    public void showAd(String placement) {
        impl.showAd(placement);
    }

    public void destroy() {
        impl.destroy();
    }
}
