/*
 * Bridges AppLovin MAX native ad loading to the AdLoadCallback hooks. Each listener callback first
 * runs the superclass handling and then forwards the event. A loaded ad goes to the abstract
 * onNativeAdLoaded2, and a load error is formatted by MaxErrorFormatter and passed to onError.
 * onResult is overridden to do nothing.
 */
package com.syvano.ads.applovin;

import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

import ads.AdLoadCallback;

abstract class NativeAdLoaderBase extends AdLoadCallback {

    final MaxNativeAdListener nativeListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(@Nullable MaxNativeAdView nativeAdView, MaxAd maxAd) {
            super.onNativeAdLoaded(nativeAdView, maxAd);
            onNativeAdLoaded2(maxAd);
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitId, MaxError maxError) {
            super.onNativeAdLoadFailed(adUnitId, maxError);
            onError(MaxErrorFormatter.format(maxError));
        }

        @Override
        public void onNativeAdClicked(MaxAd maxAd) {
            super.onNativeAdClicked(maxAd);
            onLoaded();
        }
    };

    @Override
    public void onResult(@Nullable Object result) {
    }

    /**
     * Receives only the MaxAd; the MaxNativeAdView that the SDK callback supplies is not passed
     * on.
     */
    public abstract void onNativeAdLoaded2(MaxAd ad);
}
