// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served on Maven Central): an interstitial ad. load() hands the callback a placeholder ad after a post to the main looper; show() reports it
// shown, then dismissed (the user closes it at once); an ad shows once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Always succeeds after one main-looper post, ignoring the other arguments, whereas Google
     * Mobile Ads fetches an ad and may call onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        MAIN.post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        MAIN.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            MAIN.post(() -> {
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
