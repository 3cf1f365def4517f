// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the assets of a native ad. The placeholder has the title and body "Ad", no call to action and no icon.
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
    private final String title;
    private final String body;
    private MaxNativeAdView nativeAdView;

    public MaxNativeAd(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return null;
    }

    public Object getIcon() {
        return null;
    }

    /** Binds this ad to the view showing it; a view can show one ad only. */
    public void setNativeAdView(MaxNativeAdView view) {
        if (nativeAdView != null && nativeAdView != view) {
            throw new IllegalStateException("Native ad is already attached to another view");
        }
        this.nativeAdView = view;
    }
}
