/*
 * Bridges the same MAX rewarded events as RewardedAdBase, but is built on AdEventListener and
 * keeps takeErrorCode package-private. A successful load calls the abstract onRewardedReady, and
 * load failures are formatted by MaxErrorFormatter. The hide, display-failure, reward and
 * video-start events map to the empty hooks onAdHidden, onDisplayFailed, onRewardCompleted and
 * onAdShown. Display, click and video-completion callbacks are ignored.
 */
package com.syvano.ads.applovin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import ads.AdEventListener;

abstract class RewardedAdCompatBase extends AdEventListener {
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
            RewardedAdCompatBase.this.onAdHidden();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            // noop
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Stored before onDisplayFailed runs, so that handler can call takeErrorCode.
            errorCode = error.getCode();
            onDisplayFailed(error.toString());
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // Forwarded unchanged but typed as Object, so an override casts back to MaxReward to
            // read it.
            onRewardCompleted(reward);
        }

        // Fires when the video starts, so onAdShown runs before the user is rewarded or the ad
        // is hidden.
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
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
     * Package-private, so only code in this package reads the code. It resets to -1 after each
     * read, so one failure's code is reported once.
     */
    int takeErrorCode() {
        int error = errorCode;
        errorCode = -1;
        return error;
    }
}
