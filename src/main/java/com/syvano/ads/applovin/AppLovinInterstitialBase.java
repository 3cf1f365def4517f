/*
 * Adapts the AppLovin MAX interstitial listener to the shared InterstitialAdCallback hooks. A
 * successful load goes to the abstract onAdReady, and a load failure is formatted by
 * MaxErrorFormatter. Display and hide events are forwarded, and clicks are ignored. A display
 * failure also records its numeric code, which takeErrorCode hands out once.
 */
package com.syvano.ads.applovin;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import ads.InterstitialAdCallback;

abstract class AppLovinInterstitialBase extends InterstitialAdCallback {
    // -1 while no display error is pending.
    private int errorCode = -1;

    final MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            onAdReady(maxAd);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            onLoadFailed(MaxErrorFormatter.format(maxError));
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            onAdShown();
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // The outer-class qualifier is required because the listener's own onAdHidden(MaxAd)
            // would otherwise hide the no-argument hook from name lookup.
            AppLovinInterstitialBase.this.onAdHidden();
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            // noop
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            // Stored before onDisplayFailed runs, so a handler that calls takeErrorCode from
            // inside onDisplayFailed sees this code.
            errorCode = maxError.getCode();
            onDisplayFailed(maxError.toString());
        }
    };

    abstract void onAdReady(@NonNull MaxAd maxAd);

    /**
     * Returns the stored display error code and resets it to -1, so a second call with no new
     * failure returns -1.
     */
    int takeErrorCode() {
        int error = errorCode;
        errorCode = -1;
        return error;
    }
}
