// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): loads native ads. loadAd() hands the listener a placeholder ad (title and body "Ad", shown in a plain view)
// after a post to the main looper; render() fills a view from an ad and pays the ad's revenue.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.applovin.impl.mediation.PlaceholderAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener listener;
    private String placement;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void loadAd() {
        main.post(() -> {
            MaxNativeAd nativeAd = new MaxNativeAd(PlaceholderAd.TEXT, PlaceholderAd.TEXT);
            TextView text = new TextView(context);
            text.setId(android.R.id.title);
            MaxNativeAdView view = new MaxNativeAdView(nativeAd,
                    new MaxNativeAdViewBinder.Builder(text).setTitleTextViewId(android.R.id.title).build(), context);
            if (listener != null) {
                listener.onNativeAdLoaded(view, new PlaceholderAd(adUnitId, nativeAd));
            }
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad.getNativeAd();
        if (nativeAd == null) {
            return false;
        }
        view.show(nativeAd);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
        return true;
    }
}
