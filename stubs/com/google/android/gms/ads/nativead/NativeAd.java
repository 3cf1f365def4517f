// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): a loaded native ad (the stand-in's placeholder: a headline and a body).
package com.google.android.gms.ads.nativead;

/**
 * Only headline and body, unlike Google Mobile Ads' abstract class.
 */
public class NativeAd {
    private final String headline;
    private final String body;

    public NativeAd(String headline, String body) {
        this.headline = headline;
        this.body = body;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
