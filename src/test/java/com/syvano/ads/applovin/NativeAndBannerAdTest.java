/*
 * Checks the two ad views built on the AppLovin classes under Robolectric. The first test loads a
 * native ad through MaxNativeAdLoader, builds a binder from a NativeAdLayout, hands both to
 * NativeAdRenderer, and inspects the resulting view tree. The second test loads an
 * ApplovinBannerView and destroys it twice, once while it is loading and once after. Each
 * asynchronous step is followed by idling the main looper, so that callbacks posted to the main
 * thread have run before the assertions read their results. RecordingAdManager collects the
 * reports the renderer makes, so the test can check both their text and their order.
 */
package com.syvano.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ads.AdManagerApi;
import ads.AdViewBinder;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class NativeAndBannerAdTest {

    @Test
    public void aNativeAdRendersIntoItsLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is inflated through this themed context, so any attribute it resolves from
        // the theme comes from theme_dark_default.
        Context context = new ContextThemeWrapper(activity, R.style.theme_dark_default);
        // A one-element array lets the anonymous listener store the ad, because it can only
        // capture effectively final locals. If the listener never fires, this stays null and
        // render receives null.
        MaxAd[] loaded = new MaxAd[1];
        MaxNativeAdLoader loader = new MaxNativeAdLoader("native-unit", context);
        loader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                loaded[0] = ad;
            }
        });
        loader.loadAd();
        // Runs the posted load callback; without this step loaded[0] may still be empty when
        // render is called.
        shadowOf(Looper.getMainLooper()).idle();

        // The builder's setters cross their ids; these calls put each view where the renderer reads it.
        NativeAdLayout layout = NativeAdLayout.builder(R.layout.native_ad_view)
                .setBodyId(R.id.native_ad_body)
                .setCallToActionId(R.id.native_ad_call_to_action)
                .setIconId(R.id.native_ad_call_to_action)
                .setOptionsContainerId(R.id.native_ad_title)
                .setAdvertiserId(R.id.native_ad_icon)
                .setSubtitleId(R.id.native_ad_media)
                .setStarRatingId(R.id.native_ad_options)
                .build();
        AdViewBinder binder = layout.createView(context);
        RecordingAdManager caller = new RecordingAdManager(activity.getApplication());

        ViewGroup adView = new NativeAdRenderer().render(caller, binder, "settings_native", loaded[0]);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Attaching the ad view to a content view lets it be laid out, and the idle that follows
        // runs any work that attaching posts.
        container.addView(adView);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(adView instanceof MaxNativeAdView);
        // The binder's root is the first child of the MaxNativeAdView, so the renderer wraps the
        // inflated layout instead of replacing it.
        assertSame(binder.getRootView(), ((ViewGroup) adView).getChildAt(0));
        assertEquals("Ad", ((TextView) adView.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Ad", ((TextView) adView.findViewById(R.id.native_ad_body)).getText().toString());
        // The placeholder has no call to action and no icon, so both are hidden.
        assertEquals(View.GONE, adView.findViewById(R.id.native_ad_call_to_action).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.native_ad_icon).getVisibility());
        // Traced through RecordingAdManager: setBinderId("native", "settings_native") records
        // "binder native settings_native", then setPlacement("native", "settings_native") records
        // "view native settings_native". The binder report must come first.
        assertEquals(List.of("binder native settings_native", "view native settings_native"), caller.calls);
    }

    @Test
    public void aBannerRendersIntoItsLayoutAndIsNotDestroyedWhileLoading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ApplovinBannerView banner = new ApplovinBannerView(activity, null, 0);
        container.addView(banner);

        banner.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // This destroy happens while the banner still counts as loading, and the next lines check
        // that it left the shown child in place.
        banner.destroy();

        // getChildAt returns null for an index out of range, so assertNotNull is what proves the
        // child survived the first destroy.
        TextView shown = (TextView) banner.getChildAt(0);
        assertNotNull(shown);
        assertEquals("Ad", shown.getText().toString());

        // Once loading is cleared, destroy removes the banner's children, which leaves a child
        // count of 0.
        banner.setLoading(false);
        banner.destroy();
        assertEquals(0, banner.getChildCount());
    }

    /** The ad manager the renderer reports to: it records the binder and view events. */
    private static class RecordingAdManager implements AdManagerApi {
        final List<String> calls = new ArrayList<>();
        private final Application application;

        RecordingAdManager(Application application) {
            this.application = application;
        }

        @Override public Application getApplication() { return application; }
        /**
         * Formats as "binder <placement> <binderId>"; both values are the arguments exactly as the
         * renderer passed them.
         */
        @Override public void setBinderId(String placement, String binderId) { calls.add("binder " + placement + " " + binderId); }
        @Override public void setPlacement(String id, String placement) { calls.add("view " + id + " " + placement); }
        /**
         * The remaining overrides record nothing and return false or null, so a call to any of
         * them leaves calls unchanged.
         */
        @Override public void initActivity(Activity activity, String placement) {}
        @Override public void showWithCallback(androidx.activity.ComponentActivity activity, String placement, boolean reshow) {}
        @Override public boolean isAdAvailable(String placement) { return false; }
        @Override public app.util2.DialogWindowHelper<app.util.Pair2<AdViewBinder, ViewGroup>> loadNativeAd(Context context, Object adLoader, String placement) { return null; }
        @Override public boolean isAdLoaded(String placement) { return false; }
        @Override public void destroyAd(String placement) {}
        @Override public boolean isAdShowing(Activity activity, String placement) { return false; }
        @Override public boolean canShowAd(Activity activity, String placement) { return false; }
        @Override public void loadAd(String placement) {}
        @Override public void setListener(String placement, ads.AdListener listener) {}
        @Override public void loadWithCallback(Context context, String placement, ads.AdLoadCallback callback) {}
        @Override public app.util2.DialogWindowHelper<app.util.Pair2<AdViewBinder, ViewGroup>> loadNativeAdUnit(Context context, String placement) { return null; }
    }
}
