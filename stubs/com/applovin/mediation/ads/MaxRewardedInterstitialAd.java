// Stand-in for AppLovin MAX (com.applovin:applovin-sdk, not served on Maven Central): a rewarded interstitial ad. The code only names the type (and reads its static activity reference by reflection).
package com.applovin.mediation.ads;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MaxRewardedInterstitialAd {
    /** The activity fullscreen ads show over. */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
}
