/*
 * Adapts the AppLovin MAX rewarded listener to hook methods with empty default bodies that
 * subclasses override. A successful load goes to the abstract onRewardedReady, and a load failure
 * is formatted by MaxErrorFormatter. Hiding and display failure are forwarded, a reward is passed
 * on as a MaxReward, and the video start is reported as onAdShown. Display, click and
 * video-completion callbacks do nothing. A display failure stores its numeric code, which
 * takeErrorCode returns once before resetting it to -1.
 */
package com.syvano.ads.applovin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import ads.AdEventAdapter;

abstract class RewardedAdBase extends AdEventAdapter {
    // -1 while no display error is pending.
    private int errorCode = -1;

    final MaxRewardedAdListener rewardedListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            onRewardedReady(ad);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            onLoadFailed(MaxErrorFormatter.format(maxError));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // An ad was shown.
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // The outer-class qualifier is required because the listener's own onAdHidden(MaxAd)
            // would otherwise hide the no-argument hook from name lookup.
            RewardedAdBase.this.onAdHidden();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            // noop
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Stored before onDisplayFailed runs, so the handler can read the code through
            // takeErrorCode.
            errorCode = error.getCode();
            onDisplayFailed(error.toString());
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // The MaxReward is handed over typed as Object, so an override must cast it back to
            // read its label or amount.
            onRewardCompleted(reward);
        }

        // Video start, not completion, is what triggers onAdShown. The completion callback does
        // nothing.
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            // start video
            onAdShown();
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            // noop
        }
    };

    abstract void onRewardedReady(@NonNull MaxAd ad);

    /**
     * Each hook defaults to an empty body, so a subclass overrides only the events it handles.
     */
    public void onAdShown() {}

    public void onAdHidden() {}

    public void onLoadFailed(String errorCode) {}

    public void onDisplayFailed(@Nullable String errorCode) {}

    public void onRewardCompleted(@Nullable Object rewardedItem) {}

    /**
     * Public here, unlike the package-private variant in RewardedAdCompatBase. A call with no
     * display failure since the last call returns -1.
     */
    public int takeErrorCode() {
        int error = errorCode;
        errorCode = -1;
        return error;
    }
}
