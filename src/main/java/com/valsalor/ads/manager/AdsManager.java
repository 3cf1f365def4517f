/*
 * Holds ad state in static maps keyed by ad unit ID, without locking, so every call and SDK
 * callback is expected on the main thread. An interstitial unit is loading (in the loading set),
 * ready (in the ad map), or idle after showInterstitial takes its ad. Load callbacks move a unit
 * from loading to ready or back to idle and notify that unit's listener. Native ads load through
 * AdLoader; the latest one per unit is kept, and views are built from it on request.
 */
package com.valsalor.ads.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Google Mobile Ads interstitials and native ads, kept per ad unit ID: one loaded interstitial per
 * unit, shown once. Call on the main thread.
 */
public final class AdsManager {
    /**
     * At most one ready interstitial per unit. An entry exists only between a successful load and
     * the next show.
     */
    private static final Map<String, InterstitialAd> interstitials = new HashMap<>();
    /**
     * Units with a load in flight, which loadInterstitial uses to refuse a second load for the
     * same unit.
     */
    private static final Set<String> loadingInterstitials = new HashSet<>();
    /**
     * One listener per unit, looked up when each callback fires rather than captured at load time.
     * A listener set after a load started therefore still hears its result.
     */
    private static final Map<String, InterstitialListener> interstitialListeners = new HashMap<>();
    /**
     * The most recently loaded native ad per unit; a new load replaces it, and nothing in this
     * class removes it.
     */
    private static final Map<String, NativeAd> nativeAds = new HashMap<>();

    private AdsManager() {
    }

    public interface InterstitialListener {
        void onFail(LoadAdError error);

        void onReady(String adUnitId);

        void onDismiss();

        void onShown();
    }

    public interface NativeAdListener {
        void onNativeAdLoaded(NativeAd nativeAd);

        void onNativeAdFailed(int error);

        void onNativeAdClicked();
    }

    /**
     * Replaces the listener of the unit; a null listener removes it.
     */
    public static void setInterstitialListener(String adUnitId, InterstitialListener listener) {
        if (listener == null) {
            interstitialListeners.remove(adUnitId);
        } else {
            interstitialListeners.put(adUnitId, listener);
        }
    }

    public static boolean isInterstitialReady(Activity activity, String adUnitId) {
        return interstitials.containsKey(adUnitId);
    }

    public static boolean isInterstitialLoading(Activity activity, String adUnitId) {
        return loadingInterstitials.contains(adUnitId);
    }

    /**
     * Starts a load unless the unit has an ad or a load in flight; the listener hears onReady or
     * onFail.
     */
    public static void loadInterstitial(Activity activity, String adUnitId) {
        // Set.add returns false when the unit is already loading, so this single call both checks
        // and marks the load. For example, two quick calls for the same unit start only one
        // request.
        if (isInterstitialReady(activity, adUnitId) || !loadingInterstitials.add(adUnitId)) {
            return;
        }
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Cleared first in both callbacks, so a unit is never left marked as loading and a
                // later call can load it again.
                loadingInterstitials.remove(adUnitId);
                interstitials.put(adUnitId, interstitialAd);
                InterstitialListener listener = interstitialListeners.get(adUnitId);
                if (listener != null) {
                    listener.onReady(adUnitId);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failed unit holds no ad, so the next loadInterstitial call tries it again.
                loadingInterstitials.remove(adUnitId);
                Log.w("AdsManager", "Interstitial " + adUnitId + " failed to load: " + error);
                InterstitialListener listener = interstitialListeners.get(adUnitId);
                if (listener != null) {
                    listener.onFail(error);
                }
            }
        });
    }

    /**
     * Shows the unit's loaded interstitial over the activity and uses it up; without one nothing
     * happens.
     */
    public static void showInterstitial(Activity activity, String adUnitId) {
        // Taking the ad out before showing means it is shown at most once. A second call for the
        // same unit does nothing until a new load succeeds.
        InterstitialAd interstitialAd = interstitials.remove(adUnitId);
        if (interstitialAd == null) {
            return;
        }
        // Set before show, so the shown and dismissed callbacks are not missed.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                InterstitialListener listener = interstitialListeners.get(adUnitId);
                if (listener != null) {
                    listener.onShown();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                InterstitialListener listener = interstitialListeners.get(adUnitId);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        interstitialAd.show(activity);
    }

    /**
     * A native ad is kept for the unit once a load for it has delivered one.
     */
    public static boolean isNativeAdReady(String adUnitId) {
        return nativeAds.containsKey(adUnitId);
    }

    /**
     * Loads a native ad for the unit, keeps it for getNativeAdView and hands it to the listener.
     */
    public static void loadNativeAd(Context context, String adUnitId, NativeAdListener listener) {
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(nativeAd -> {
                    // Stored before the listener runs, so the listener can already call
                    // getNativeAdView for this unit.
                    nativeAds.put(adUnitId, nativeAd);
                    listener.onNativeAdLoaded(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Only the numeric error code reaches the listener, and nothing is logged.
                        listener.onNativeAdFailed(error.getCode());
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onNativeAdClicked();
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Builds the view of the unit's kept native ad; null when none is kept.
     */
    public static NativeAdView getNativeAdView(Context context, String adUnitId) {
        // Builds a new view on every call, each one using the same kept NativeAd.
        NativeAd nativeAd = nativeAds.get(adUnitId);
        return nativeAd == null ? null : createNativeAdView(context, nativeAd);
    }

    /**
     * A plain native ad view: the headline over the body.
     */
    public static NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        NativeAdView adView = new NativeAdView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView headline = new TextView(context);
        headline.setText(nativeAd.getHeadline());
        TextView body = new TextView(context);
        body.setText(nativeAd.getBody());
        content.addView(headline);
        content.addView(body);
        adView.addView(content);
        adView.setNativeAd(nativeAd);
        return adView;
    }
}
