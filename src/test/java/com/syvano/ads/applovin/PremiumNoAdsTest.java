/*
 * Makes the user premium through a test purchase in the billing client, then takes
 * AdRequestHandler through ad acceptance and an activity resume. It checks that the AppLovin SDK
 * never initialises and that the work queued with runWhenReady never runs. Every asynchronous wait
 * polls by idling the main looper between 25 ms sleeps.
 */
package com.syvano.ads.applovin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.applovin.sdk.AppLovinSdk;
import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import mobi.bgn.launcher.LauncherApplication;

/**
 * The premium check of the ad request handler, which starts the AppLovin SDK (ads load and show only after it). The
 * loader's own premium checks sit behind the licence gate, which the licence stand-in always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumNoAdsTest {

    @Test
    public void aPremiumUserWhoAcceptedAdsGetsNoAdSdkAndNoAdWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the yearly SKU's details are known before buying it.
        waitFor(() -> PurchaseManager.getSkuDetails(LauncherApplication.SKU_YEARLY) != null);
        // Premium only through a purchase the test makes in the billing stand-in.
        BillingClient.testPurchase(app, "subs", LauncherApplication.SKU_YEARLY);
        // Queries purchases again so PurchaseManager picks up the purchase just made.
        PurchaseManager.requestQueryPurchases(app, true, null);
        waitFor(PurchaseManager::isPremiumUnlocked);
        // waitFor gives up silently after its limit, so the condition must be asserted afterwards.
        assertTrue(PurchaseManager.isPremiumUnlocked());

        AdRequestHandler requestHandler = new AdRequestHandler(app, null);
        boolean[] adWorkRan = {false};
        // The one-element array lets the lambda record that it ran. It stays false unless the
        // handler becomes ready.
        requestHandler.runWhenReady(() -> adWorkRan[0] = true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user accepts ads: the handler would start the ad SDK now, were the user not premium.
        requestHandler.prepareAd(activity);
        // Another screen resumes: the handler starts the SDK on a resume once ads were accepted.
        Robolectric.buildActivity(Activity.class).setup();
        // A fixed wait of about 3 s before the checks that nothing started.
        for (int i = 0; i < 120 && !AppLovinSdk.getInstance(app).isInitialized(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }

        assertTrue(requestHandler.isShowingAd());
        assertFalse(requestHandler.isReady());
        assertFalse(AppLovinSdk.getInstance(app).isInitialized());
        assertFalse(requestHandler.isBlocked());
        assertFalse(adWorkRan[0]);
    }

    /** Runs the main looper until the condition holds or about 60 s have passed. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2400 rounds of about 25 ms each cap the wait near 60 s. On timeout the method returns
        // without failing.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
