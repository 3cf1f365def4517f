/*
 * Drives a MAX interstitial through one forced failure and one retry, with the loader's listener
 * attached, and records each callback as text. A failure is recorded with the error's string form,
 * and a success with the ad's network name. Looper idles after each load let posted callbacks
 * arrive in order before the single final assertion.
 */
package com.syvano.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The loader's own retry rule (a failed placement is cleared, its callbacks told about 1 s after the request, and the
 * next request loads the base ad again) sits behind the licence gate, which the licence stand-in always refuses. This
 * test runs what comes before it: the MAX listener the loader puts on its base interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialLoadErrorTest {

    @Test
    public void aFailedLoadIsReportedWithItsErrorAndTheNextLoadOfTheSameAdSucceeds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // Overrides only the two callbacks the test records. adListener is the MAX listener that
        // the base class builds around them.
        AppLovinInterstitialBase listener = new AppLovinInterstitialBase() {
            @Override void onAdReady(@NonNull MaxAd ad) { events.add("ready " + ad.getNetworkName()); }
            @Override public void onLoadFailed(String errorCode) { events.add("failed " + errorCode); }
        };
        MaxInterstitialAd interstitial = new MaxInterstitialAd("interstitial-unit", activity);
        interstitial.setListener(listener.adListener);

        // Arms a failure with code 204 for this unit id. The second load below succeeds, so the
        // failure applies only to the next load.
        MaxFullscreenAdImpl.testFailNextLoad("interstitial-unit", 204);
        interstitial.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The retry loads the same base ad again.
        interstitial.loadAd();
        shadowOf(Looper.getMainLooper()).idle();

        // The failure is reported through the error's toString, code 204 with message "No fill".
        // The retry reaches onAdReady with network "Placeholder", and no other callbacks occur.
        assertEquals(List.of("failed MaxError{code=204, message=No fill}", "ready Placeholder"), events);
    }
}
