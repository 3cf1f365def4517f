/*
 * Static facade that forwards every ad call to the registered AdManagerApi, falling back to
 * DummyAdManager until one is set. setHandler also registers a purchase listener that re-shows the
 * current ad when purchases change.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;

import app.prefs.ActivityProvider;
import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;
import app.util.Pair2;
import purchases.PurchaseListener;

public class AdManager {

    /**
     * Until setHandler runs, every call reaches DummyAdManager, which reports the misuse.
     */
    private static AdManagerApi handler = null;
    private static boolean handlerAttached = false;

    private static AdManagerApi getHandler() {
        return handler == null ? DummyAdManager.getInstance() : handler;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static void setHandler(@NonNull AdManagerApi adRequestHandler) {
        // Setting the same handler again is allowed. A different one is rejected only when
        // handlerAttached is true, which needs checkDebuggable to have returned true for the
        // current handler's application. Otherwise the new handler replaces the old one.
        if (handlerAttached && handler != null && adRequestHandler != handler)
            throw new IllegalStateException("Multiple ad loaders are not supported anymore. If you wish to use multiple " +
                    "native binders, use the loader method and set binders per ad unit IDs using \"withNativeBinder(String, " +
                    "NativeAdCreator)\".");

        handler = adRequestHandler;
        handlerAttached = CollectionUtils.checkDebuggable(handler.getApplication());

        // On purchase updates, shows the ad on the current activity if the controller is showing one and ads are not blocked
        PurchaseManager.addStateListener(new PurchaseListener() {
            @Override
            public void onPurchasesUpdated() {
                final AdController controller = AdController.getInstance();
                // A missing or blocked controller, or an unlocked premium, ends the listener
                // without showing anything.
                if (controller == null || controller.isBlocked() ||
                        PurchaseManager.isPremiumUnlocked()) {
                    return;
                }

                final Application application = getHandler().getApplication();
                if (application instanceof ActivityProvider) {
                    final Activity activity = ((ActivityProvider) application).getActivity();
                    // Needs both a current activity and an ad that is already showing before
                    // asking the controller to show it.
                    if (activity != null && controller.isShowingAd())
                        controller.showAd(activity);
                }
            }
        });
    }

    public static void setListener(String placement, AdListener adListener) {
        getHandler().setListener(placement, adListener);
    }

    /**
     * destroyAd is the one call that DummyAdManager ignores without reporting.
     */
    public static void destroyAd(String placement) {
        getHandler().destroyAd(placement);
    }

    @NonNull
    public static DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAd(Context context, Object adLoader, String placement) {
        return getHandler().loadNativeAd(context, adLoader, placement);
    }

    @NonNull
    public static DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAdUnit(Context context,
                                                                                     String placementId) {
        return getHandler().loadNativeAdUnit(context, placementId);
    }

    public static boolean isAdAvailable(String placement) {
        return getHandler().isAdAvailable(placement);
    }

    public static boolean isAdShowing(Activity activity, String placement) {
        return getHandler().isAdShowing(activity, placement);
    }

    public static boolean canShowAd(Activity activity, String placement) {
        return getHandler().canShowAd(activity, placement);
    }

    public static boolean isAdLoaded(String placement) {
        return getHandler().isAdLoaded(placement);
    }

    public static void showAd(Activity activity, String placement) {
        // showAd maps to initActivity on the handler.
        getHandler().initActivity(activity, placement);
    }

    public static void loadWithCallback(Context context, String placement, AdLoadCallback adLoadCallback) {
        getHandler().loadWithCallback(context, placement, adLoadCallback);
    }

    public static void loadAd(String placement) {
        getHandler().loadAd(placement);
    }

    public static void showAdWithCallback(BaseActivity activity, String placement) {
        // Always passes false for reshow.
        getHandler().showWithCallback(activity, placement, false);
    }
}
