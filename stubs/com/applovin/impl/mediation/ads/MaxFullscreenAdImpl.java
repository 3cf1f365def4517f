// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): the implementation behind a fullscreen ad. It loads the placeholder ad after a post to the main looper and
// shows it as displayed, then hidden (the user closes it at once), paying its revenue. Only a test's own call
// (testFailNextLoad) makes a load fail.
package com.applovin.impl.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.mediation.PlaceholderAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxFullscreenAdImpl extends a_2 {
    /** Error codes of the next load, per ad unit, that a test asked to fail. */
    private static final Map<String, Integer> FAILING_LOADS = new HashMap<>();

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;
    private boolean destroyed;

    public MaxFullscreenAdImpl(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** For tests only: the next load of the ad unit fails with the error code (204 is MAX's "no fill"). */
    public static void testFailNextLoad(String adUnitId, int errorCode) {
        synchronized (FAILING_LOADS) {
            FAILING_LOADS.put(adUnitId, errorCode);
        }
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    /**
     * This stub keeps the extra parameters but never reads them, while the real SDK passes local
     * extras on to the ad's networks.
     */
    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        if (destroyed || loading) {
            return;
        }
        loading = true;
        main.post(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            Integer failure;
            synchronized (FAILING_LOADS) {
                failure = FAILING_LOADS.remove(adUnitId);
            }
            if (failure != null) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, PlaceholderAd.error(failure, "No fill"));
                }
                return;
            }
            loadedAd = new PlaceholderAd(adUnitId, null);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    /**
     * The placement is ignored, and no activity or ad content is ever put on screen; only the
     * listener callbacks run.
     */
    public void showAd(String placement) {
        MaxAd ad = loadedAd;
        if (ad == null || destroyed) {
            if (listener != null) {
                listener.onAdDisplayFailed(ad, PlaceholderAd.error(-24, "Attempting to show ad that is not ready"));
            }
            return;
        }
        if (!sdk.ae().claim()) {
            if (listener != null) {
                listener.onAdDisplayFailed(ad, PlaceholderAd.error(-23, "Attempting to show ad when another fullscreen ad is already showing"));
            }
            return;
        }
        loadedAd = null;
        main.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            main.post(() -> {
                sdk.ae().release();
                if (listener != null) {
                    listener.onAdHidden(ad);
                }
            });
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
