/*
 * Registers an interstitial listener for the unit boost_interstitial, then loads and shows the ad.
 * It checks the listener's event order and that the ad is no longer ready once shown. AdsManager
 * is driven through static calls keyed by the unit id, so the listener, the loading state and the
 * ready state are all looked up by that same string.
 */
package com.valsalor.ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Test
    public void anInterstitialLoadsShowsOverTheActivityAndItsDismissalHandsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        AdsManager.setInterstitialListener("boost_interstitial", new AdsManager.InterstitialListener() {
            @Override public void onFail(LoadAdError error) { events.add("fail"); }
            @Override public void onReady(String adUnitId) { events.add("ready " + adUnitId); }
            @Override public void onDismiss() { events.add("dismiss"); }
            @Override public void onShown() { events.add("shown"); }
        });

        AdsManager.loadInterstitial(activity, "boost_interstitial");
        // Loading already reads true before the looper idles, so the load finishes only when the
        // main looper runs.
        assertTrue(AdsManager.isInterstitialLoading(activity, "boost_interstitial"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdsManager.isInterstitialReady(activity, "boost_interstitial"));

        AdsManager.showInterstitial(activity, "boost_interstitial");
        // The shown and dismiss callbacks both run during this idle, without any user action.
        shadowOf(Looper.getMainLooper()).idle();

        // onReady receives the unit id, which gives "ready boost_interstitial", and the fail hook
        // must never run.
        assertEquals(List.of("ready boost_interstitial", "shown", "dismiss"), events);
        // A shown ad is used up.
        assertFalse(AdsManager.isInterstitialReady(activity, "boost_interstitial"));
    }
}
