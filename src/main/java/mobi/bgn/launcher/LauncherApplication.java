/*
 * Sets up the launcher process on top of PremiumApplication. onCreate first runs the base setup,
 * then initializes the purchase manager with the yearly subscription and starts the ad loader with
 * its interstitial and native units. Last, it registers a lifecycle listener that tracks the
 * launcher activity, held only weakly so it is not kept alive.
 */
package mobi.bgn.launcher;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.launcher3.LauncherActivity;
import com.android.launcher3.r1_2;
import com.syvano.ads.applovin.AdRequestHandler;
import com.syvano.ads.applovin.ApplovinMaxAdLoaderBuilder;
import com.syvano.purchases.PurchaseManager;
import com.syvano.purchases.PurchaseManager2;

import java.lang.ref.WeakReference;

import app.premium.PremiumApplication;
import app.prefs.ActivityLifecycleListener;

/**
 * The launcher's application: the premium-aware base with this app's id, and the launcher activity that is alive.
 */
public class LauncherApplication extends PremiumApplication implements j3.RemoteConfigHolder {

    /** The subscription the purchase screens offer. */
    public static final String SKU_YEARLY = "premium_yearly";

    /** The AppLovin MAX SDK key (also the manifest's applovin.sdk.key) and the ad units of the formats the screens show. */
    static final String APPLOVIN_SDK_KEY = "launcher-sdk-key";
    static final String INTERSTITIAL_AD_UNIT = "launcher_interstitial_unit";
    static final String NATIVE_AD_UNIT = "launcher_native_unit";

    /**
     * Starts as an empty reference, so getLauncher returns null until a launcher activity is
     * created.
     */
    private WeakReference<LauncherActivity> launcher = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        PurchaseManager.initialize(new PurchaseManager2.Builder(this).setLongSku(SKU_YEARLY).build());
        ApplovinMaxAdLoaderBuilder.create(this, APPLOVIN_SDK_KEY)
                .setInterstitialAdUnitId(INTERSTITIAL_AD_UNIT)
                .setNativeAdUnitId(NATIVE_AD_UNIT)
                .setRequestHandler(new AdRequestHandler(this, null))
                .load();
        // The listener is registered in onCreate, before any activity starts, so the creation of
        // the first launcher activity is seen.
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // Each new launcher activity replaces the reference, so after a recreation the
                // newest instance is the one returned.
                if (activity instanceof LauncherActivity) launcher = new WeakReference<>((LauncherActivity) activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Only the tracked instance clears the reference. An older launcher destroyed
                // after its replacement was created therefore leaves the new one in place.
                if (launcher.get() == activity) launcher = new WeakReference<>(null);
            }
        });
    }

    @Override
    public String getAppId() {
        return getPackageName();
    }

    /** Consent is the acceptance of the home screen's privacy note (its continue button). */
    @Override
    public boolean isConsentGranted() {
        return r1_2.p(this).getBoolean("privacy_note_shown", false);
    }

    /** The base context keeps the user's locale. */
    @Override
    public boolean isStrictMode() {
        return false;
    }

    /** The app holds no purchase store of its own (see getPurchaseStore), so it never overrides the purchases. */
    @Override
    public boolean isActive() {
        return false;
    }

    /** The launcher activity that is alive, or null. */
    @Nullable
    public LauncherActivity getLauncher() {
        return launcher.get();
    }
}
