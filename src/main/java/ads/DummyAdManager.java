/*
 * No-op AdManagerApi that AdManager uses before a real handler is set. Every method except
 * destroyAd reports misuse and returns false or null, so callers see no ad and no application.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;

import com.syvano.analytics.CrashlyticsLogger;

import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;
import app.util.Pair2;

public class DummyAdManager implements AdManagerApi {
    /**
     * Eager singleton; its constructor is private.
     */
    private static final DummyAdManager INSTANCE = new DummyAdManager();
    /**
     * One Exception is created with the instance and reused for every report, so its stack trace
     * points at construction rather than at the call that misused it.
     */
    private final Exception misuseError = new Exception("Using dummy ad request handler. This should not happen.");

    private DummyAdManager() {
    }

    private void reportMisuse() {
        // Debuggable builds rethrow it in the background; other builds log it and record it
        // through CrashlyticsLogger.
        if (CollectionUtils.isDebuggable()) {
            CollectionUtils.rethrowInBackground(misuseError);
        } else {
            Log.i("DummyAdRequestHandler", "Using dummy ad request handler. This should not happen.");
            CrashlyticsLogger.logException(misuseError);
        }

    }

    public static DummyAdManager getInstance() {
        return INSTANCE;
    }

    @Override
    public Application getApplication() {
        reportMisuse();
        // Returning null makes AdManager's instanceof ActivityProvider check fail.
        return null;
    }

    @Override
    public void initActivity(Activity activity, String placement) {
        reportMisuse();
    }

    @Override
    public void showWithCallback(ComponentActivity activity, String placement, boolean reshow) {
        reportMisuse();
    }

    @Override
    public boolean isAdAvailable(String placement) {
        reportMisuse();
        // Every query returns false, so callers treat no ad as available, loaded, showing or
        // showable.
        return false;
    }

    @Override
    public DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAd(Context context, Object adLoader, String placement) {
        reportMisuse();
        return null;
    }

    @Override
    public boolean isAdLoaded(String placement) {
        reportMisuse();
        return false;
    }

    @Override
    public void setBinderId(String id, String binder) {
        reportMisuse();
    }

    @Override
    public void destroyAd(String placement) {

    }

    @Override
    public boolean isAdShowing(Activity activity, String placement) {
        reportMisuse();
        return false;
    }

    @Override
    public boolean canShowAd(Activity activity, String placement) {
        reportMisuse();
        return false;
    }

    @Override
    public void setPlacement(String id, String placement) {
        reportMisuse();
    }

    @Override
    public void loadAd(String placement) {
        reportMisuse();
    }

    @Override
    public void setListener(String placement, AdListener adListener) {
        reportMisuse();
    }

    @Override
    public void loadWithCallback(Context context, String placement, AdLoadCallback adLoadCallback) {
        reportMisuse();
    }

    @Override
    public DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAdUnit(Context context,
                                                                               String placementId) {
        reportMisuse();
        return null;
    }
}
