// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): native ad events (defaults do nothing).
package com.google.android.gms.ads;

/**
 * Google Mobile Ads also has onAdLoaded, onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }
}
