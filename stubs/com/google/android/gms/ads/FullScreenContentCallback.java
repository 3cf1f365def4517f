// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): full-screen ad events (defaults do nothing).
package com.google.android.gms.ads;

/**
 * Google Mobile Ads also calls onAdImpression and onAdClicked here.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
