/*
 * Contract for the handler behind AdManager. It covers placement-keyed loading, showing, listener
 * and native-view operations, and exposes the Application the handler serves. AdManager reads that
 * Application for its debuggable check and to reach the ActivityProvider. Native loads return a
 * DialogWindowHelper around a Pair2 of binder and view group.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;

import app.util2.DialogWindowHelper;
import app.util.Pair2;

public interface AdManagerApi {
    Application getApplication();

    void initActivity(Activity activity, String placement);

    /**
     * AdManager's showAdWithCallback always passes false for reshow.
     */
    void showWithCallback(ComponentActivity activity, String placement, boolean reshow);

    boolean isAdAvailable(String placement);

    DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAd(Context context, Object adLoader, String placement);

    boolean isAdLoaded(String placement);

    void setBinderId(String placement, String binderId);

    void destroyAd(String placement);

    boolean isAdShowing(Activity activity, String placement);

    boolean canShowAd(Activity activity, String placement);

    void setPlacement(String id, String placement);

    void loadAd(String placement);

    void setListener(String placement, AdListener listener);

    void loadWithCallback(Context context, String placement, AdLoadCallback callback);

    DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAdUnit(Context context, String placement);
}
