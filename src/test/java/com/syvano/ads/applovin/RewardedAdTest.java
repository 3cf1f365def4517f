/*
 * Calls the listener held in RewardedAdCompatBase.rewardedListener directly, using a
 * PlaceholderAd, and checks the order in which the subclass hooks receive the calls: ready, shown,
 * the reward object, then hidden.
 */
package com.syvano.ads.applovin;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.mediation.PlaceholderAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Test
    public void aRewardedAdGrantsItsRewardBetweenShownAndHidden() {
        List<Object> events = new ArrayList<>();
        RewardedAdCompatBase listener = new RewardedAdCompatBase() {
            @Override void onRewardedReady(@NonNull MaxAd ad) { events.add("ready"); }
            @Override public void onAdShown() { events.add("shown"); }
            @Override public void onRewardCompleted(@Nullable Object rewardedItem) { events.add(rewardedItem); }
            @Override public void onAdHidden() { events.add("hidden"); }
        };
        MaxAd ad = new PlaceholderAd("rewarded-unit", null);
        // An empty anonymous MaxReward uses identity for equals, so the assertion only passes if
        // this exact object reaches onRewardCompleted.
        MaxReward reward = new MaxReward() {};

        listener.rewardedListener.onAdLoaded(ad);
        listener.rewardedListener.onRewardedVideoStarted(ad);
        listener.rewardedListener.onUserRewarded(ad, reward);
        listener.rewardedListener.onAdHidden(ad);

        // Four loaded, started, rewarded and hidden calls must yield exactly these four entries in
        // this order, with no extras.
        assertEquals(List.of("ready", "shown", reward, "hidden"), events);
    }
}
