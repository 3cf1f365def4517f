package com.syvano.ads.applovin;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import ads.AdEventAdapter;

/**
 * Adapts AppLovin rewarded-ad events to AdEventAdapter, and keeps the code of the last display
 * failure.
 */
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
            onFailed(MaxErrorFormatter.format(maxError));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // An ad was shown.
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            onOpened();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            // noop
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // Stored before onClicked runs, so the handler can read the code through
            // takeErrorCode.
            errorCode = error.getCode();
            // A display failure is reported through onClicked, carrying the error text.
            onClicked(error.toString());
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            onReward(reward);
        }

        // Video start, not completion, is what triggers onCompleted. The completion callback does
        // nothing.
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            // start video
            onCompleted();
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            // noop
        }
    };

    abstract void onRewardedReady(@NonNull MaxAd ad);

    /**
     * Hands back the pending code once and resets it to -1.
     */
    public int takeErrorCode() {
        int error = errorCode;
        errorCode = -1;
        return error;
    }
}
