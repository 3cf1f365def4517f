package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.impl.sdk.m_2;
import com.applovin.impl.sdk.s_2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.ads.MaxRewardedInterstitialAd;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.sdk.AppLovinSdk;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.core.debugpanel.DebugPanelPrefs;
import com.syvano.core.debugpanel.items.BGNButtonDebugItem;
import com.syvano.purchases.PurchaseManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;
import app.util.Pair2;

import ads.AdController;
import ads.AdEventAdapter;
import ads.AdEventListener;
import ads.AdExecutor;
import ads.AdListener;
import ads.AdLoadCallback;
import ads.AdLoadState;
import ads.AdManagerApi;
import ads.AdViewBinder;
import ads.AdViewFactory;
import ads.AdViewRenderer;
import ads.ActivityAdController;

/**
 * Loads ads with {@link AppLovinSdk}.
 */
public class ApplovinMaxAdLoader implements AdManagerApi, MaxAdRevenueListener {
    /**
     * Age after which a loaded ad counts as expired.
     */
    private static final long ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Minimum gap between interstitial shows.
     */
    private static final long SHOW_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(6);
    /**
     * How long a re-dispatched placement suppresses a duplicate ad_loaded event.
     */
    private static final long LOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15);

    private final DelegatingAdRequestHandler sdkGate;
    private final AdTracker tracker;
    private final Application application;
    private final AdViewFactory defaultViewFactory;
    private final Map<AdFormat, String> adUnitIds;
    private final Map<String, AdViewFactory> viewFactories;
    private final Map<String, String> amazonSlotIds;
    private final AdRevenueListener revenueListener;
    private final boolean debugMode;
    private AppLovinInterstitialBase interstitialListener;
    private RewardedAdCompatBase rewardedListener;
    private RewardedAdBase rewardedInterstitialListener;

    @SuppressLint("RestrictedApi")
    private final ExecutorService executor = new AdExecutor();

    /**
     * Exactly one listener per placement, because currentId relies on a unique reverse lookup.
     */
    private final Map<String, NativeAdLoaderBase> nativeListeners = new HashMap<>(0);
    private final Map<String, AppLovinInterstitialBase> interstitialListeners = new HashMap<>(0);
    private final Map<String, RewardedAdCompatBase> rewardedListeners = new HashMap<>(0);
    private final Map<String, RewardedAdBase> rewardedInterstitialListeners = new HashMap<>(0);
    private final Map<String, Object> placementTags = new HashMap<>(0);

    private final Map<String, ChainedAdHolder<MaxInterstitialAd>> interstitialAds = new HashMap<>(0);
    private final Map<String, ChainedAdHolder<MaxRewardedAd>> rewardedAds = new HashMap<>(0);
    private final Map<String, ChainedAdHolder<MaxRewardedInterstitialAd>> rewardedInterstitialAds = new HashMap<>(0);
    private final Map<String, ChainedAdHolder<MaxAd>> nativeAds = new HashMap<>(0);
    private final Map<String, ChainedAdHolder<ApplovinBannerView>> bannerAds = new HashMap<>(0);

    /**
     * Placements waiting for the shared listeners' next load or show event.
     */
    private final Set<String> interstitialLoadQueue = new HashSet<>(0);
    private final Set<String> rewardedLoadQueue = new HashSet<>(0);
    private final Set<String> rewardedInterstitialLoadQueue = new HashSet<>(0);
    private final Set<String> interstitialShowQueue = new HashSet<>(0);
    private final Set<String> rewardedShowQueue = new HashSet<>(0);
    private final Set<String> rewardedInterstitialShowQueue = new HashSet<>(0);

    private final Map<String, Set<AdLoadCallback>> nativeCallbacks = new HashMap<>(0);
    private final Map<String, Set<AdListener>> interstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<AdEventListener>> rewardedCallbacks = new HashMap<>(0);
    private final Map<String, Set<AdEventAdapter>> rewardedInterstitialCallbacks = new HashMap<>(0);
    private final Map<String, Set<Object>> pendingRewards = new HashMap<>(0);

    private final Map<String, Long> interstitialLoadTimes = new HashMap<>(0);
    private final Map<String, Long> nativeLoadTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedLoadTimes = new HashMap<>(0);
    private final Map<String, Long> rewardedInterstitialLoadTimes = new HashMap<>(0);
    private final Map<String, Long> bannerLoadTimes = new HashMap<>(0);

    private final Map<Class<?>, Field> weakActivityFields = new HashMap<>(5);

    /**
     * Synchronized because the timeout runnable runs on a background thread.
     */
    private final Set<String> delayedPlacements = Collections.synchronizedSet(new HashSet<>(0));
    private final Map<String, Runnable> delayedRunnables = Collections.synchronizedMap(new HashMap<>(0));
    private final Map<String, AdLoadState> placementStates = new HashMap<>(0);
    private final Set<String> interstitialShownIds = new HashSet<>(0);
    private final Set<String> rewardedShownIds = new HashSet<>(0);
    private final Set<String> rewardedInterstitialShownIds = new HashSet<>(0);

    private final Map<String, Boolean> placementFlags = new HashMap<>(0);
    private final Map<String, View.OnAttachStateChangeListener> bannerAttachListeners = new HashMap<>(0);

    private final Object lock = new Object();

    // Time of the last interstitial show, used for the show timeout.
    long lastInterstitialShownTime = 0L;
    // When set, the next resume after an interstitial does not restart the show timeout.
    boolean resumeSkipped = false;
    private boolean reinitRequested = false;
    private ChainedAdHolder<MaxInterstitialAd> interstitialAd = null;
    private ChainedAdHolder<MaxRewardedAd> rewardedAd = null;
    private ChainedAdHolder<MaxRewardedInterstitialAd> rewardedInterstitialAd = null;

    /**
     * Creates the AppLovin MAX ad loader.
     *
     * @param application        The application instance.
     * @param defaultViewFactory The factory used to inflate native views when no factory is defined for a placement.
     * @param viewFactories      Native view factories by placement.
     * @param adUnitIds          Ad unit IDs by ad format.
     * @param amazonSlotIds      Amazon slot IDs by interstitial ad unit ID.
     * @param revenueListener    A listener to listen on ad revenue from ad networks.
     */
    @SuppressLint("RestrictedApi")
    public ApplovinMaxAdLoader(Application application,
                               String sdkKey,
                               AdController isTestDevice,
                               AdViewFactory defaultViewFactory,
                               Map<String, AdViewFactory> viewFactories,
                               Map<AdFormat, String> adUnitIds,
                               Map<String, String> amazonSlotIds,
                               AdRevenueListener revenueListener) {
        this.application = application;
        // Every public entry point checks this gate first and defers or drops work until it is
        // ready.
        this.sdkGate = new DelegatingAdRequestHandler(new ActivityAdController(application, sdkKey, isTestDevice));
        this.defaultViewFactory = defaultViewFactory;
        this.adUnitIds = adUnitIds;
        this.viewFactories = viewFactories;
        this.amazonSlotIds = amazonSlotIds;
        this.revenueListener = revenueListener;
        this.debugMode = CollectionUtils.checkDebuggable(application);
        this.tracker = AdTracker.create(this, application);

        // Configure the panel.
        DebugPanelPrefs.registerPanelItem(new BGNButtonDebugItem(ignored -> openMediationDebugger(application, ignored))
                .setDescription("Open mediation debugger"));

        // Confirm if the Applovin SDK key was defined.
        CollectionUtils.runAsync(() -> checkSdkKey(application));
    }

    private static void openMediationDebugger(Application application, Void ignored) {
        AppLovinSdk.getInstance(application).showMediationDebugger();
    }

    /**
     * Runs on a background thread. Debug builds report a missing key as an exception, and other
     * builds only log it.
     */
    private void checkSdkKey(Application application) {
        PackageManager packageManager = application.getPackageManager();
        try {
            String sdkKey = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo.metaData.getString("applovin.sdk.key", "");
            if (TextUtils.isEmpty(sdkKey)) {
                if (debugMode) {
                    CollectionUtils.reportException(new IllegalStateException("Applovin SDK key is not defined in manifest. Use \"applovin.sdk.key\" to do so."));
                } else {
                    Log.e("BGNAdLoader", "Applovin SDK key is not defined in manifest. Use \"applovin.sdk.key\" to do so.");
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Cache the static activity reference fields of the fullscreen ad classes.
        weakActivityFields.put(MaxInterstitialAd.class, findWeakReferenceStaticField(MaxInterstitialAd.class));
        weakActivityFields.put(MaxRewardedInterstitialAd.class, findWeakReferenceStaticField(MaxRewardedInterstitialAd.class));
        weakActivityFields.put(MaxRewardedAd.class, findWeakReferenceStaticField(MaxRewardedAd.class));
    }

    @Override
    public Application getApplication() {
        return application;
    }

    public AdViewRenderer createNativeViewFactory() {
        return new NativeAdRenderer();
    }

    @Override
    public void initActivity(Activity activity, String placement) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            // Retry after SDK initialization
            sdkGate.runWhenReady(() -> retryInterstitialLoad(activity, placement));
            return;
        }

        final String adUnitId = adUnitIds.get(AdFormat.INTERSTITIAL);
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("Ad unit ID for interstitial ads was not defined.");
        }
        if (adUnitIds.containsValue(placement)) {
            throw new IllegalArgumentException("Placement is used for one of the ad unit IDs. They should be human readable for this module.");
        }

        // Reinitialize base interstitial instance if it's expired.
        if (interstitialAd != null && (reinitRequested || interstitialAd.consumeTimeout())) {
            reinitRequested = false;
            AdLoadState requestState = getPlacementState(placement);
            requestState.reset();

            if (interstitialAd.getRootValue() != null) {
                interstitialAd.getRootValue().destroy();
            }
            interstitialAd = null;
            // Unwrap the SDK gate delegate and reinitialize it.
            AdController finalDelegate = sdkGate.delegate;
            if (finalDelegate instanceof ActivityAdController) {
                finalDelegate = ((ActivityAdController) finalDelegate).unwrapDelegate();
            }
            if (finalDelegate instanceof AdRequestHandler) {
                ((AdRequestHandler) finalDelegate).refreshAds(activity);
            } else {
                Log.w("BGNAdLoader", "loadInterstitial: Instance did not match. Failed to reinitialize.");
            }
            sdkGate.runWhenReady(() -> scheduleInterstitialRetry(activity, placement));
            return;
        }

        // While the base ad is on screen, no load starts. The completion action retries from the
        // main thread once the ad is dismissed.
        if (interstitialAd != null && interstitialAd.isShowing()) {
            interstitialAd.setCompletionAction(() -> retryInterstitialAfterDismiss(activity, placement));
            return;
        }

        // Check whether ad was loaded or is being loaded.
        boolean isLoading = canShowAd(activity, placement);
        boolean isLoaded = isAdShowing(activity, placement);
        if (!isLoaded && !isLoading) {
            // Captured now so the deferred load logs its start again only when it was first queued
            // before the SDK was ready.
            boolean isInitialized = sdkGate.isSdkReady();
            sdkGate.runWhenReady(() -> loadInterstitialDeferred(activity, placement, isInitialized, adUnitId));
            logLoadStart("interstitial", placement);
            getPlacementState(placement).reset().setLoading(true);
        } else if (isLoaded) {
            // Do not reload ad that has already been loaded.
            Log.i("BGNAdLoader", "Interstitial with ID " + placement + " already loaded, dispatching...");

            ChainedAdHolder<MaxInterstitialAd> holder = getOrCreateAdHolder(interstitialAds, placement);
            MaxAd interstitial = holder.getAd();
            if (interstitial != null) {
                // The ad is already cached, so the placement is queued and success is
                // re-dispatched after 1 s through scheduleDispatch. That also arms the load
                // timeout, so no second ad_loaded event is sent.
                this.interstitialLoadQueue.add(placement);
                scheduleDispatch(placement, () -> notifyInterstitialLoaded(placement, interstitial));
            }
        } else {
            Log.i("BGNAdLoader", "Interstitial with ID " + placement + " is already loading...");
            // Only queued. The pending load's onAdReady will reach this placement.
            this.interstitialLoadQueue.add(placement);
        }
    }

    @Override
    public void showWithCallback(ComponentActivity activity, String placementId, boolean wait) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            // When the SDK is not ready, waiting listeners are dropped without being notified.
            getInterstitialCallbacks(placementId).clear();
            return;
        }

        // Validate interstitial ad instance.
        if (isAdShowing(activity, placementId)) {
            ChainedAdHolder<MaxInterstitialAd> holder = getOrCreateAdHolder(interstitialAds, placementId);
            MaxInterstitialAd currentAd = holder.getValue();
            Set<AdListener> interstitialListeners = getInterstitialCallbacks(placementId);
            // For example, after a show at elapsed 100,000 ms, further shows are refused until
            // 106,000 ms.
            boolean hasTimeout = lastInterstitialShownTime + SHOW_TIMEOUT_MS > SystemClock.elapsedRealtime();
            if (debugMode && hasTimeout) {
                Log.w("BGNAdLoader", "Interstitial timeout is active, will not show the ad.");
            }
            if (currentAd != null && !PurchaseManager.isPremiumUnlocked()) {
                // Listeners are told the show was cancelled if the show timeout is active or there
                // is no activity. The same happens when wait is false and the activity is not at
                // least RESUMED.
                if (hasTimeout || activity == null || (!wait && !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
                    CollectionUtils.forEachSafe(interstitialListeners, ApplovinMaxAdLoader::notifyInterstitialCancelled);
                    return;
                }

                // Mark the interstitial ad as fetched.
                getOrCreateAdHolder(interstitialAds, placementId).setState(AdState.FETCHED);
                executor.execute(() -> prepareAndShowInterstitial(activity, currentAd, placementId));
                getPlacementState(placementId).setShown(true);
                Handler showTimeoutHandler = new Handler(Looper.getMainLooper());
                // Watchdog after 2 s. If onAdShown has not marked the placement requested by then,
                // listeners get shown and closed and the holder is dropped.
                CollectionUtils.postDelayedMain(2000L, () -> onInterstitialShowTimeout(placementId, showTimeoutHandler, currentAd));

                // Clear the shown flag after 5 seconds.
                showTimeoutHandler.postDelayed(() -> clearLoadingFlag(placementId), 5000L);
            } else {
                CollectionUtils.forEachSafe(interstitialListeners, ApplovinMaxAdLoader::notifyInterstitialClosed);
                clearInterstitialShown(placementId, null);
            }
        }
    }

    /**
     * onCompleted runs on the calling thread, and onOpened is posted to the main thread after it.
     */
    private static void notifyInterstitialClosed(AdListener adListener) {
        adListener.onCompleted();
        CollectionUtils.postMainThread(adListener::onOpened);
    }

    /**
     * Delivers the same callback order as notifyInterstitialClosed.
     */
    private static void notifyInterstitialCancelled(AdListener adListener) {
        adListener.onCompleted();
        CollectionUtils.postMainThread(adListener::onOpened);
    }

    void markResumeSkippedFlag() {
        resumeSkipped = true;
    }

    private void clearLoadingFlag(String placement) {
        AdLoadState requestState = getPlacementState(placement);
        requestState.setShown(false);
    }

    public void onBeforeInterstitialShow(Context activity) {
        // Hook called before an interstitial is shown.
    }

    /**
     * Stops if the ad never got marked shown or if onAdShown already set requested. Otherwise the
     * show is treated as finished, and the pending 5 s clear is cancelled.
     */
    private void onInterstitialShowTimeout(String placement, Handler handler, MaxInterstitialAd currentAd) {
        AdLoadState requestState = getPlacementState(placement);
        if (!requestState.isShown() || requestState.isRequested())
            return;

        forEachCallback(interstitialCallbacks, placement, ApplovinMaxAdLoader::notifyInterstitialShownAndClosed);
        requestState.setShown(false).setRequested(false);
        handler.removeCallbacksAndMessages(null);
        clearInterstitialShown(placement, currentAd);
    }

    /**
     * Both callbacks run in the same call on the current thread.
     */
    private static void notifyInterstitialShownAndClosed(AdListener adListener) {
        adListener.onCompleted();
        adListener.onOpened();
    }

    /**
     * Amazon slots are keyed by ad unit ID, not by placement. Every path below ends in exactly one
     * loadInterstitialDirect.
     */
    private void loadInterstitialForSlot(String adUnitId, MaxInterstitialAd adInstance) {
        final String amazonSlotId = amazonSlotIds.get(adUnitId);
        if (amazonSlotId == null || amazonSlotId.isEmpty()) {
            loadInterstitialDirect(adInstance);
        } else {
            loadInterstitialWithAmazon(adInstance, amazonSlotId);
        }
    }

    private void loadInterstitialInternal(Activity activity, String placementId, boolean wasSdkReady, String adUnitId) {
        if (isAdShowing(activity, placementId)) {
            return;
        }

        if (!wasSdkReady) {
            logLoadStart("interstitial", placementId);
        }

        // The base instance must exist before getOrCreateAdHolder is called below. Otherwise that
        // call returns the unstored EMPTY holder and the load is lost.
        synchronized (lock) {
            if (this.interstitialAd == null) {
                MaxInterstitialAd interstitial = new MaxInterstitialAd(adUnitId, activity);
                this.interstitialAd = new ChainedAdHolder<>(interstitial, false);
            }
        }

        // The holder is taken before clearInterstitialShown removes it from the map, and it is put
        // back by the put below.
        ChainedAdHolder<MaxInterstitialAd> holder = getOrCreateAdHolder(interstitialAds, placementId);
        clearInterstitialShown(placementId, holder.getRootValue());
        holder.reset();

        MaxInterstitialAd interstitial = holder.getRootValue();
        if (interstitial != null) {
            // The SDK load is posted to the main thread after the holder's remaining cooldown. The
            // state changes below happen at once, so canShowAd already reports loading during that
            // delay.
            long delay = holder.getCooldownRemaining();
            CollectionUtils.postDelayedMain(delay, () -> loadInterstitialForSlot(adUnitId, interstitial));
        }

        holder.setState(AdState.LOADING);
        interstitialAds.put(placementId, holder);
        logAdRequest("interstitial", placementId);

        // Queued so that the shared listener's onAdReady or onLoadFailed is fanned out to this
        // placement.
        this.interstitialLoadQueue.add(placementId);
    }

    private void loadInterstitialDeferred(Activity activity, String placementId, boolean wasSdkReady, String adUnitId) {
        loadInterstitialInternal(activity, placementId, wasSdkReady, adUnitId);
    }

    private void notifyInterstitialLoaded(String placementId, MaxAd maxAd) {
        AppLovinInterstitialBase adListener = getInterstitialListener(placementId);
        adListener.onAdReady(maxAd);
    }

    /**
     * Every interstitial shares the global listener, and revenue goes to this loader.
     */
    private void loadInterstitialDirect(MaxInterstitialAd interstitial) {
        interstitial.setRevenueListener(this);
        AppLovinInterstitialBase currentInterstitialListener = getGlobalInterstitialListener();
        interstitial.setListener(currentInterstitialListener.adListener);
        interstitial.loadAd();
    }

    private void loadInterstitialWithAmazon(MaxInterstitialAd interstitial, String amazonSlotId) {
        try {
            DTBAdRequest adLoader = new DTBAdRequest();
            adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlotId));
            // Both the failure and success results are attached to the ad before loading.
            adLoader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(@NonNull AdError adError) {
                    interstitial.setLocalExtraParameter("amazon_ad_error", adError);
                    loadInterstitialDirect(interstitial);
                }

                @Override
                public void onSuccess(@NonNull DTBAdResponse dtbAdResponse) {
                    interstitial.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    loadInterstitialDirect(interstitial);
                }
            });
        } catch (Exception exc) {
            loadInterstitialDirect(interstitial);
        }
    }

    private void logLoadStart(String adType, String placement) {
        if (sdkGate.isSdkReady()) {
            Log.i("BGNAdLoader", "Loading " + adType + " with ID: " + placement);
        } else {
            Log.i("BGNAdLoader", "Added " + adType + " load to initialize queue with ID: " + placement);
        }
    }

    private void retryInterstitialLoad(Activity activity, String placementId) {
        initActivity(activity, placementId);
    }

    /**
     * BaseActivity is retried through its own poster when still alive. Other activities are
     * retried only if not destroyed.
     */
    private void scheduleInterstitialRetry(Activity activity, String placementId) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).postOnMainThreadDelayed(() -> retryInterstitialIfAlive(activity, placementId), 1000L);
            return;
        }

        CollectionUtils.postDelayedMain(1000L, () -> retryInterstitialIfNotDestroyed(activity, placementId));
    }

    private void retryInterstitialIfAlive(Activity activity, String placementId) {
        if (((BaseActivity) activity).isAlive()) {
            initActivity(activity, placementId);
        }
    }

    private void retryInterstitialIfNotDestroyed(Activity activity, String placementId) {
        if (!activity.isDestroyed()) {
            initActivity(activity, placementId);
        }
    }

    /**
     * The completion action may run off the main thread, so the retry is posted there.
     */
    private void retryInterstitialAfterDismiss(Activity activity, String placementId) {
        CollectionUtils.postMainThread(() -> retryInterstitialPosted(activity, placementId));
    }

    private void retryInterstitialPosted(Activity activity, String placementId) {
        if (!activity.isDestroyed()) {
            initActivity(activity, placementId);
        }
    }

    /**
     * isAdAvailable means a cached native value exists, and isAdLoaded means one is loading. With
     * a null context nothing loads, and the listener is kept only if an ad is cached or loading.
     */
    @Override
    public void loadWithCallback(Context activity, String placementId, AdLoadCallback loadListener) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            // Retry after SDK initialization.
            sdkGate.runWhenReady(() -> retryNativeLoad(activity, placementId, loadListener));
            return;
        }

        final String adUnitId = adUnitIds.get(AdFormat.NATIVE);
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("Ad unit ID for native ads was not defined.");
        }
        if (adUnitIds.containsValue(placementId)) {
            throw new IllegalArgumentException("Placement is used for one of the ad unit IDs. They should be human readable for this module.");
        }

        boolean isNativeAvailable = isAdAvailable(placementId);
        boolean isNativeLoading = isAdLoaded(placementId);
        if (activity == null || isNativeAvailable || isNativeLoading) {
            if (isNativeAvailable) {
                if (loadListener != null) {
                    getNativeCallbacks(placementId).add(loadListener);
                }
                Log.i("BGNAdLoader", "Native ad is already loaded with given ID: " + placementId + ", scheduling dispatch...");

                ChainedAdHolder<MaxAd> nativeAd = getOrCreateAdHolder(nativeAds, placementId);
                MaxAd adValue = nativeAd.getValue();
                if (adValue != null) {
                    // The cached ad is dispatched with no delay. The load timeout is still armed
                    // so ad_loaded is not sent again.
                    scheduleSuccessCallback(placementId, false, () -> notifyNativeLoaded(placementId, adValue));
                }
            } else if (isNativeLoading) {
                Log.i("BGNAdLoader", "Native ad is loading with given ID: " + placementId);
                if (loadListener != null) {
                    getNativeCallbacks(placementId).add(loadListener);
                }
            }
            return;
        }

        // Captured before the deferral so the deferred load can tell whether its start was logged
        // as queued.
        boolean wasSdkReady = sdkGate.isSdkReady();
        sdkGate.runWhenReady(() -> loadNativeInternal(placementId, wasSdkReady, adUnitId, activity));
        Log.i("BGNAdLoader", "Loading native ad with ID: " + placementId);
        getPlacementState(placementId).reset().setLoading(true);
        logLoadStart("native", placementId);

        if (loadListener != null) {
            getNativeCallbacks(placementId).add(loadListener);
        }
    }

    /**
     * Skipped when a cached ad already exists. Each load uses a new MaxNativeAdLoader tagged with
     * the placement.
     */
    private void loadNativeInternal(String placementId, boolean wasSdkReady, String adUnitId, Context context) {
        if (isNativeLoadBlocked(placementId)) {
            return;
        }

        if (!wasSdkReady) {
            logLoadStart("native", placementId);
        }

        ChainedAdHolder<MaxAd> holder = getOrCreateAdHolder(nativeAds, placementId);
        holder.reset();
        holder.setState(AdState.LOADING);
        nativeAds.put(placementId, holder);

        MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(adUnitId, context);
        nativeAdLoader.setRevenueListener(this);
        nativeAdLoader.setPlacement(placementId);
        nativeAdLoader.setNativeAdListener(getNativeListener(placementId).nativeListener);
        nativeAdLoader.loadAd();
        logAdRequest("native", placementId);
    }

    private void notifyNativeLoaded(String placementId, MaxAd maxAd) {
        getNativeListener(placementId).onNativeAdLoaded2(maxAd);
    }

    /**
     * For premium users, all cached natives are cleared. DialogWindowHelper.of(null) is returned,
     * which differs from empty().
     */
    @Override
    public DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAd(Context context, Object nativeAd, String placementId) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            return DialogWindowHelper.empty();
        }

        if (PurchaseManager.isPremiumUnlocked()) {
            Log.i("BGNAdLoader", "Ads were asked while user is premium, clearing ads and returning null.");
            nativeAds.clear();
            nativeLoadTimes.clear();
            return DialogWindowHelper.of(null);
        }

        if (nativeAd != null) {
            AdViewFactory adFactory = viewFactories.get(placementId);
            // The placement's factory is used, or the default factory when the placement has none.
            AdViewBinder adBinder = (adFactory == null ? defaultViewFactory : adFactory).createView(context);
            return DialogWindowHelper.of(Pair2.of(adBinder, createNativeViewFactory().render(this, adBinder, placementId, nativeAd)));
        }

        Log.w("BGNAdLoader", "Native ad was not loaded with ID: " + placementId);
        return DialogWindowHelper.empty();
    }

    /**
     * Consumes the cached ad. It is removed from the map before rendering, so each ad fills only
     * one view.
     */
    @Override
    @Nullable
    public DialogWindowHelper<Pair2<AdViewBinder, ViewGroup>> loadNativeAdUnit(Context context, String placementId) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            return DialogWindowHelper.empty();
        }

        ChainedAdHolder<MaxAd> adInstance = getOrCreateAdHolder(nativeAds, placementId);
        MaxAd adValue = adInstance == null ? null : adInstance.getValue();
        if (adInstance == null || adValue == null) {
            Log.i("BGNAdLoader", "No ads found with the ID queried. Returning a null optional. ID: " + placementId);
            return DialogWindowHelper.empty();
        }
        nativeAds.remove(placementId);
        nativeLoadTimes.remove(placementId);

        AdViewFactory adFactory = viewFactories.get(placementId);
        if (adFactory == null) {
            adFactory = defaultViewFactory;
        }
        AdViewBinder adBinder = adFactory.createView(context);
        AdViewRenderer renderer = createNativeViewFactory();
        ViewGroup nativeView = renderer.render(this, adBinder, placementId, adInstance.getValue());
        // The holder is already out of the map, so the reset only affects this local copy.
        adInstance.reset();

        return DialogWindowHelper.of(Pair2.of(adBinder, nativeView));
    }

    /**
     * A non-null listener is added. A null listener with a placement clears that placement, and
     * both null clears every placement.
     */
    @Override
    public void setListener(String placementId, AdListener subscribedListener) {
        // Unsubscribe if listener is null.
        if (subscribedListener != null) {
            getInterstitialCallbacks(placementId).add(subscribedListener);
        } else if (placementId != null) {
            getInterstitialCallbacks(placementId).clear();
        } else {
            interstitialCallbacks.clear();
        }
    }

    private void retryNativeLoad(Context activity, String placementId, AdLoadCallback loadListener) {
        loadWithCallback(activity, placementId, loadListener);
    }

    private void clearPlacementState(String placement) {
        delayedPlacements.remove(placement);
        delayedRunnables.remove(placement);
    }

    private Runnable createClearPlacementRunnable(String placement) {
        return () -> clearPlacementState(placement);
    }

    /**
     * One runnable is kept per placement. Its earlier posting is cancelled so the 15 s window
     * restarts, and when it runs the placement is unmarked.
     */
    private void scheduleLoadTimeout(String placement) {
        delayedPlacements.add(placement);
        Runnable delayedRunnable = CollectionUtils.getOrCompute(delayedRunnables, placement, () -> createClearPlacementRunnable(placement));
        CollectionUtils.cancelDelayed(delayedRunnable);
        CollectionUtils.postDelayedBackground(LOAD_TIMEOUT_MS, delayedRunnable);
    }

    /**
     * Returns true only if the placement was still inside its window. The runnable is cancelled
     * and removed either way.
     */
    private boolean cancelLoadTimeout(String placement) {
        boolean removed = delayedPlacements.remove(placement);
        Runnable delayedRunnable = delayedRunnables.remove(placement);
        if (delayedRunnable != null) {
            CollectionUtils.cancelDelayed(delayedRunnable);
        }
        return removed;
    }

    private void clearInterstitialShown(String placement, MaxInterstitialAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        interstitialShownIds.remove(key);
        destroyAdForPlacement(interstitialAds, placement);
    }

    private void markInterstitialShown(MaxInterstitialAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        interstitialShownIds.add(key);
    }

    /**
     * Looks up the exact class first, then the first registered class the target is an instance
     * of. HashMap order decides between several matches. Returns null until checkSdkKey has filled
     * the cache, and then no reference is set.
     */
    @Nullable
    private Field findWeakReferenceField(Object target) {
        Class<?> cls = target.getClass();
        Field knownField = weakActivityFields.get(cls);
        if (knownField != null) {
            return knownField;
        }

        for (Map.Entry<Class<?>, Field> entry : weakActivityFields.entrySet()) {
            if (entry.getKey().isInstance(target)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Only fields declared directly on cls are scanned, and the type must be exactly
     * WeakReference. Subclasses of WeakReference and inherited fields are not matched. Returns
     * null when nothing matches or reflection throws, and null is then cached for that class.
     */
    @Nullable
    private Field findWeakReferenceStaticField(Class<?> cls) {
        try {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                Class<?> fieldType = field.getType();
                if (isStatic && fieldType == WeakReference.class) {
                    return field;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The cached field is static, so Field.set ignores the target and replaces the class-wide
     * reference with one to the given activity. The accessibility flag is put back afterwards. Any
     * reflection failure is swallowed and the show goes ahead.
     */
    private void setActivityWeakRef(Object target, Activity activity) {
        try {
            Field field = findWeakReferenceField(target);
            if (field != null) {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                field.set(target, new WeakReference<>(activity));
                field.setAccessible(accessible);
            }
        } catch (Exception ignored) {
        }
    }

    private void clearRewardedInterstitialShown(String placement, MaxRewardedInterstitialAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        rewardedInterstitialShownIds.remove(key);
        destroyAdForPlacement(rewardedInterstitialAds, placement);
    }

    private void markRewardedInterstitialShown(MaxRewardedInterstitialAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        rewardedInterstitialShownIds.add(key);
    }

    private AppLovinInterstitialBase getInterstitialListener(String placement) {
        return CollectionUtils.getOrCompute(interstitialListeners, placement, this::createInterstitialAdListener);
    }

    private NativeAdLoaderBase getNativeListener(String placement) {
        return CollectionUtils.getOrCompute(nativeListeners, placement, this::createNativeAdListener);
    }

    private Set<AdListener> getInterstitialCallbacks(String placement) {
        return CollectionUtils.getOrCompute(interstitialCallbacks, placement, LinkedHashSet::new);
    }

    private void clearRewardedShown(String placement, MaxRewardedAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        rewardedShownIds.remove(key);
        destroyAdForPlacement(rewardedAds, placement);
    }

    private void markRewardedShown(MaxRewardedAd ad) {
        if (ad == null) {
            return;
        }

        String key = CollectionUtils.objectIdentityString(ad);
        rewardedShownIds.add(key);
    }

    private <T> void destroyAdForPlacement(Map<String, ChainedAdHolder<T>> holderMap, String placement) {
        if (placement == null) {
            return;
        }

        ChainedAdHolder<T> removedHolder = holderMap.remove(placement);
        if (removedHolder != null) {
            removedHolder.reset();
        }
    }

    /**
     * Writes false under that key with apply(), which writes asynchronously.
     */
    private void disableFullscreenLoadBlock() {
        application.getSharedPreferences("com.applovin.sdk.1", Context.MODE_PRIVATE).edit()
                .putBoolean("com.applovin.sdk.D4RB.fullscreen_ads_block_publisher_load_if_another_showing", false)
                .apply();
    }

    /**
     * One shared listener is attached to the base interstitial. It fans SDK callbacks out to the
     * per-placement listeners named in the load and show queues. A queue is copied and cleared
     * before dispatch, so placements queued during dispatch are kept for the next event.
     */
    private AppLovinInterstitialBase getGlobalInterstitialListener() {
        if (interstitialListener == null) {
            interstitialListener = new AppLovinInterstitialBase() {

                @Override
                void onAdReady(@NonNull MaxAd ad) {
                    HashSet<String> tempQueue = new HashSet<>(interstitialLoadQueue);
                    interstitialLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempQueue, placement -> dispatchReady(ad, placement));
                }

                private void dispatchReady(MaxAd maxAd, String adListenerId) {
                    AppLovinInterstitialBase currentListener = getInterstitialListener(adListenerId);
                    currentListener.onAdReady(maxAd);
                }

                @Override
                public void onAdHidden() {
                    // Clears the base showing state before per-placement cleanup, so initActivity
                    // stops deferring.
                    if (interstitialAd != null) {
                        interstitialAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(interstitialShowQueue);
                    interstitialShowQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, this::dispatchHidden);
                }

                private void dispatchHidden(String adListenerId) {
                    AppLovinInterstitialBase currentListener = getInterstitialListener(adListenerId);
                    currentListener.onAdHidden();
                }

                @Override
                public void onLoadFailed(String errorCode) {
                    HashSet<String> tempCopy = new HashSet<>(interstitialLoadQueue);
                    interstitialLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchLoadFailed(errorCode, adListenerId));
                }

                private void dispatchLoadFailed(String message, String adListenerId) {
                    AppLovinInterstitialBase currentListener = getInterstitialListener(adListenerId);
                    currentListener.onLoadFailed(message);
                }

                @Override
                public void onDisplayFailed(String errorCode) {
                    if (interstitialAd != null) {
                        interstitialAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(interstitialShowQueue);
                    interstitialShowQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchDisplayFailed(errorCode, adListenerId));
                }

                private void dispatchDisplayFailed(String message, String adListenerId) {
                    AppLovinInterstitialBase currentListener = getInterstitialListener(adListenerId);
                    currentListener.onDisplayFailed(message);
                }

                @Override
                public void onAdShown() {
                    if (interstitialAd != null) {
                        interstitialAd.markShowing();
                    }

                    // The show queue is iterated without clearing because hidden or display-failed
                    // still need it.
                    CollectionUtils.forEachSafe(interstitialShowQueue, this::dispatchShown);
                }

                private void dispatchShown(String adListenerId) {
                    AppLovinInterstitialBase currentListener = getInterstitialListener(adListenerId);
                    currentListener.onAdShown();
                }
            };
        }

        return interstitialListener;
    }

    /**
     * Show-queue entries survive hidden and reward events. The queue is cleared only when the
     * matching flag is set, and onAdShown resets dismissed.
     */
    private RewardedAdBase getGlobalRewardedInterstitialListener() {
        if (rewardedInterstitialListener == null) {
            rewardedInterstitialListener = new RewardedAdBase() {

                private boolean dismissed = false;
                private boolean rewarded = false;

                @Override
                public void onAdHidden() {
                    super.onAdHidden();

                    if (rewardedInterstitialAd != null) {
                        rewardedInterstitialAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(rewardedInterstitialShowQueue);
                    CollectionUtils.forEachSafe(tempCopy, this::dispatchHidden);

                    if (dismissed) {
                        rewardedInterstitialShowQueue.clear();
                        rewarded = dismissed = false;
                    }
                }

                private void dispatchHidden(String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onAdHidden();
                }

                @Override
                public void onLoadFailed(String errorCode) {
                    HashSet<String> tempCopy = new HashSet<>(rewardedInterstitialLoadQueue);
                    rewardedInterstitialLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchLoadFailed(errorCode, adListenerId));
                }

                private void dispatchLoadFailed(String message, String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onLoadFailed(message);
                }

                @Override
                void onRewardedReady(@NonNull MaxAd ad) {
                    HashSet<String> tempCopy = new HashSet<>(rewardedInterstitialLoadQueue);
                    rewardedInterstitialLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchReady(ad, adListenerId));
                }

                private void dispatchReady(MaxAd maxAd, String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onRewardedReady(maxAd);
                }

                @Override
                public void onDisplayFailed(@Nullable String errorCode) {
                    super.onDisplayFailed(errorCode);

                    if (rewardedInterstitialAd != null) {
                        rewardedInterstitialAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(rewardedInterstitialShowQueue);
                    rewardedInterstitialShowQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchDisplayFailed(errorCode, adListenerId));
                }

                private void dispatchDisplayFailed(String message, String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onDisplayFailed(message);
                }

                @Override
                public void onAdShown() {
                    super.onAdShown();

                    if (rewardedInterstitialAd != null) {
                        rewardedInterstitialAd.markShowing();
                    }

                    dismissed = false;
                    CollectionUtils.forEachSafe(rewardedInterstitialShowQueue, this::dispatchShown);
                }

                private void dispatchShown(String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onAdShown();
                }

                @Override
                public void onRewardCompleted(@Nullable Object rewardedItem) {
                    super.onRewardCompleted(rewardedItem);
                    HashSet<String> tempCopy = new HashSet<>(rewardedInterstitialShowQueue);
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchReward(rewardedItem, adListenerId));

                    if (rewarded) {
                        rewardedInterstitialShowQueue.clear();
                        dismissed = rewarded = false;
                    }
                }

                private void dispatchReward(Object rewardedItem, String adListenerId) {
                    RewardedAdBase currentListener = getRewardedInterstitialListener(adListenerId);
                    currentListener.onRewardCompleted(rewardedItem);
                }
            };
        }

        return rewardedInterstitialListener;
    }

    private RewardedAdCompatBase getGlobalRewardedListener() {
        if (rewardedListener == null) {
            rewardedListener = new RewardedAdCompatBase() {

                private boolean dismissed = false;
                private boolean rewarded = false;

                @Override
                public void onAdHidden() {
                    super.onAdHidden();

                    if (rewardedAd != null) {
                        rewardedAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(rewardedShowQueue);
                    CollectionUtils.forEachSafe(tempCopy, this::dispatchHidden);

                    if (dismissed) {
                        rewardedShowQueue.clear();
                        rewarded = dismissed = false;
                    }
                }

                private void dispatchHidden(String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onAdHidden();
                }

                @Override
                public void onLoadFailed(String errorCode) {
                    HashSet<String> tempCopy = new HashSet<>(rewardedLoadQueue);
                    rewardedLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchLoadFailed(errorCode, adListenerId));
                }

                private void dispatchLoadFailed(String message, String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onLoadFailed(message);
                }

                @Override
                void onRewardedReady(@NonNull MaxAd ad) {
                    HashSet<String> tempCopy = new HashSet<>(rewardedLoadQueue);
                    rewardedLoadQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchReady(ad, adListenerId));
                }

                private void dispatchReady(MaxAd maxAd, String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onRewardedReady(maxAd);
                }

                @Override
                public void onDisplayFailed(@Nullable String errorCode) {
                    super.onDisplayFailed(errorCode);

                    if (rewardedAd != null) {
                        rewardedAd.onDismissed();
                    }

                    HashSet<String> tempCopy = new HashSet<>(rewardedShowQueue);
                    rewardedShowQueue.clear();
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchDisplayFailed(errorCode, adListenerId));
                }

                private void dispatchDisplayFailed(String message, String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onDisplayFailed(message);
                }

                @Override
                public void onAdShown() {
                    super.onAdShown();

                    if (rewardedAd != null) {
                        rewardedAd.markShowing();
                    }

                    dismissed = false;
                    CollectionUtils.forEachSafe(rewardedShowQueue, this::dispatchShown);
                }

                private void dispatchShown(String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onAdShown();
                }

                @Override
                public void onRewardCompleted(@Nullable Object rewardedItem) {
                    super.onRewardCompleted(rewardedItem);
                    HashSet<String> tempCopy = new HashSet<>(rewardedShowQueue);
                    CollectionUtils.forEachSafe(tempCopy, adListenerId -> dispatchReward(rewardedItem, adListenerId));

                    if (rewarded) {
                        rewardedShowQueue.clear();
                        dismissed = rewarded = false;
                    }
                }

                private void dispatchReward(Object rewardedItem, String adListenerId) {
                    RewardedAdCompatBase currentListener = getRewardedListener(adListenerId);
                    currentListener.onRewardCompleted(rewardedItem);
                }
            };
        }

        return rewardedListener;
    }

    /**
     * Called from the executor, so onBeforeInterstitialShow does not run on the main thread.
     */
    private void prepareAndShowInterstitial(ComponentActivity activity, MaxInterstitialAd ad, String placementId) {
        onBeforeInterstitialShow(activity);
        CollectionUtils.runAsync(() -> prepareInterstitialShow(ad, activity, placementId));
    }

    /**
     * The observer counts a pause followed by a resume as the return from the ad. It removes
     * itself and restarts the show timeout at that resume, unless resumeSkipped is set, which it
     * consumes instead.
     */
    private void showInterstitialInternal(ComponentActivity activity, String placementId, MaxInterstitialAd ad) {
        try {
            activity.getLifecycle().addObserver(new LifecycleEventObserver() {
                private boolean paused = false;

                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_PAUSE) {
                        paused = true;
                    } else if (event == Lifecycle.Event.ON_RESUME && paused) {

                        source.getLifecycle().removeObserver(this);

                        if (resumeSkipped) {
                            resumeSkipped = false;
                        } else {
                            lastInterstitialShownTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            });

            setBinderId("interstitial", placementId);
            // Must be registered before showAd so the shared listener's shown, hidden and
            // display-failed callbacks reach this placement.
            interstitialShowQueue.add(placementId);

            // Apply the activity reference to the field before showing.
            setActivityWeakRef(ad, activity);
            ad.showAd(placementId);
            if (interstitialAd != null) {
                interstitialAd.setState(AdState.SHOWING);
            }
            tracker.onInterstitialShown();
            // The timeout starts at the show call too, not only on return. If showAd throws, the
            // exception is printed and the placement stays in the show queue.
            lastInterstitialShownTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every AtomicBoolean held by the object that "ae" returns on the wrapped
     * MaxFullscreenAdImpl, setting each to false before the ad is shown. Each step is reached
     * through reflection on the fields as they stand. If any lookup comes back empty or null, the
     * reset is skipped and the ad is still shown. This runs off the main thread, and the show
     * itself is posted back to the main thread.
     */
    private void prepareInterstitialShow(MaxInterstitialAd ad, ComponentActivity activity, String placementId) {
        // Reach the wrapped ad implementation through reflection and reset its atomic flags.
        List<MaxFullscreenAdImpl> implValues = ReflectionUtils.getFieldValues(MaxInterstitialAd.class, MaxFullscreenAdImpl.class, ad);
        if (!implValues.isEmpty()) {
            MaxFullscreenAdImpl implInstance = implValues.get(0);
            List<m_2> sdkValues = ReflectionUtils.getFieldValues(com.applovin.impl.mediation.ads.a_2.class, m_2.class, implInstance);
            // Confirm the field value is not empty.
            if (!sdkValues.isEmpty()) {
                m_2 sdkValue = sdkValues.get(0);
                s_2 flagHolder = ReflectionUtils.invokeMethod(m_2.class, "ae", s_2.class, sdkValue);

                if (flagHolder != null) {
                    List<AtomicBoolean> flagValues = ReflectionUtils.getFieldValues(s_2.class, AtomicBoolean.class, flagHolder);
                    // All matching flags are set to false, not only the first one found.
                    CollectionUtils.forEachSafe(flagValues, ApplovinMaxAdLoader::resetAtomicBoolean);
                }
            }
        }

        // Then show the ad on the main thread.
        CollectionUtils.runOnMainThread(() -> showInterstitialInternal(activity, placementId, ad));
    }

    private static void resetAtomicBoolean(AtomicBoolean bool) {
        bool.set(false);
    }

    /**
     * One listener instance per placement. currentId finds its placement by reverse lookup in
     * interstitialListeners, and gives "" if the instance is no longer registered.
     */
    private AppLovinInterstitialBase createInterstitialAdListener() {
        return new AppLovinInterstitialBase() {

            @Override
            void onAdReady(@NonNull MaxAd ad) {
                // Get placement of this interstitial instance and dispatch cached success callbacks.
                String placement = currentId();
                ChainedAdHolder<MaxInterstitialAd> viewHolder = getOrCreateAdHolder(interstitialAds, placement);
                notifyAdLoaded("interstitial", placement);
                String networkName = ad.getNetworkName();

                Log.i("BGNAdLoader", "Interstitial onAdLoaded with ID: " + currentId() + ", network name: " + networkName);
                interstitialLoadTimes.put(placement, SystemClock.elapsedRealtime());
                viewHolder.setState(AdState.LOADED);
                viewHolder.setAd(ad);
                getPlacementState(currentId()).setLoading(false);

                // Load success reaches AdListener as onClicked with the placement. Elsewhere,
                // onCompleted means shown, onOpened means hidden, onFailed means load error and
                // onClosed means display error.
                forEachListener(listener -> notifyClicked(placement, listener));
            }

            @Override
            public void onAdHidden() {
                // Clean interstitial ad references.
                clearInterstitialShown(currentId(), currentAd());
                destroyAdForPlacement(interstitialAds, currentId());

                // Only the first hidden event after setBinderId notifies listeners and clears
                // them. Later ones only clear the request.
                if (!getPlacementState(currentId()).isPaused()) {
                    Log.i("BGNAdLoader", "Interstitial onAdHidden, id: " + currentId());
                    getPlacementState(currentId()).clearRequest().setPaused(true);
                    forEachListener(AdListener::onOpened);
                    // Callbacks are one-shot: they are cleared after the hidden notification.
                    getInterstitialCallbacks(currentId()).clear();
                } else {
                    getPlacementState(currentId()).clearRequest();
                }
            }

            @Override
            public void onLoadFailed(String errorCode) {
                // Clean interstitial ad references.
                destroyAdForPlacement(interstitialAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchLoadError(errorCode));
            }

            @Override
            public void onDisplayFailed(String errorCode) {
                // Disable publisher ad block, if error is caught.
                if (takeErrorCode() == -23) {
                    disableFullscreenLoadBlock();
                }

                // Clean interstitial ad references.
                destroyAdForPlacement(interstitialAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchDisplayError(errorCode));
            }

            @Override
            public void onAdShown() {
                // Mark the current interstitial instance as displayed.
                markInterstitialShown(currentAd());
                Log.i("BGNAdLoader", "Interstitial onAdShown, id: " + currentId());
                forEachListener(AdListener::onCompleted);
                setPlacement("interstitial", currentId());
                getPlacementState(currentId()).setShown(true).setRequested(true);
            }

            private MaxInterstitialAd currentAd() {
                String currentId = currentId();
                ChainedAdHolder<MaxInterstitialAd> currentHolder = getOrCreateAdHolder(interstitialAds, currentId);
                return currentHolder.getRootValue();
            }

            private void forEachListener(CollectionUtils.Consumer<AdListener> consumer) {
                CollectionUtils.forEachSafe(CollectionUtils.getOrCompute(interstitialCallbacks, currentId(), LinkedHashSet::new), consumer);
            }

            private void dispatchLoadError(String errorMessage) {
                Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);
                forEachListener(adListener -> notifyFailed(errorMessage, adListener));
                interstitialLoadTimes.remove(currentId());
                getPlacementState(currentId()).clearRequest();
                getInterstitialCallbacks(currentId()).clear();
                destroyAdForPlacement(interstitialAds, currentId());
            }

            private void dispatchDisplayError(String errorMessage) {
                Log.i("BGNAdLoader", "Interstitial onAdError: " + errorMessage);
                forEachListener(adListener -> notifyClosed(errorMessage, adListener));
                interstitialLoadTimes.remove(currentId());
                getPlacementState(currentId()).clearRequest();
                getInterstitialCallbacks(currentId()).clear();
            }

            private String currentId() {
                String key = CollectionUtils.findKeyByValue(interstitialListeners, this);
                return key == null ? "" : key;
            }

            private static void notifyFailed(String s, AdListener adListener) {
                adListener.onFailed(s);
            }

            private static void notifyClosed(String s, AdListener adListener) {
                adListener.onClosed(s);
            }

            private static void notifyClicked(String s, AdListener adListener) {
                adListener.onClicked(s);
            }
        };
    }

    /**
     * Callbacks are resolved by reverse lookup in nativeListeners, and nothing is notified if this
     * instance is no longer registered.
     */
    private NativeAdLoaderBase createNativeAdListener() {
        return new NativeAdLoaderBase() {
            @Override
            public void onLoaded() {
                getPlacementState(currentId()).clearRequest();
                forEachCallback(AdLoadCallback::onLoaded);
            }

            @Override
            public void onError(String errorMessage) {
                super.onError(errorMessage);

                // Clean native ad reference.
                String placement = currentId();
                Log.e("BGNAdLoader", "Native ad failed to load: " + errorMessage);
                destroyAdForPlacement(nativeAds, placement);
                nativeLoadTimes.remove(placement);
                getPlacementState(currentId()).clearRequest();
                scheduleFailRetry(currentId(), () -> dispatchError(errorMessage));
            }

            @Override
            public void onNativeAdLoaded2(MaxAd ad) {
                // Get placement of this native ad instance and dispatch cached success callbacks.
                String placement = currentId();
                String networkName = ad.getNetworkName();

                Log.i("BGNAdLoader", "Native onAdLoaded with ID: " + currentId() + ", network name: " + networkName);
                notifyAdLoaded("native", placement);

                // With no placement found, the ad is not cached and no callbacks are known.
                if (!TextUtils.isEmpty(placement)) {
                    ChainedAdHolder<MaxAd> viewHolder = getOrCreateAdHolder(nativeAds, placement);
                    // Both are set: isAdAvailable reads the value, while the ad is also kept on
                    // the holder.
                    viewHolder.setValue(ad);
                    viewHolder.setAd(ad);
                    viewHolder.setState(AdState.LOADED);
                    nativeLoadTimes.put(placement, SystemClock.elapsedRealtime());
                }
                getPlacementState(currentId()).clearRequest();
                // Every waiting callback gets the same ad, then the set is cleared.
                forEachCallback(callback -> notifyResult(ad, callback));
                getNativeCallbacks(currentId()).clear();
            }

            private void forEachCallback(CollectionUtils.Consumer<AdLoadCallback> consumer) {
                String key = CollectionUtils.findKeyByValue(nativeListeners, this);
                if (key == null) {
                    return;
                }

                Set<AdLoadCallback> callbacks = CollectionUtils.getOrCompute(nativeCallbacks, key, LinkedHashSet::new);
                CollectionUtils.forEachSafe(callbacks, consumer);
            }

            private void dispatchError(String errorMessage) {
                forEachCallback(callback -> notifyError(errorMessage, callback));
                getNativeCallbacks(currentId()).clear();
            }

            private static void notifyResult(MaxAd nativeAd, AdLoadCallback callback) {
                callback.onResult(nativeAd);
            }

            private static void notifyError(String s, AdLoadCallback callback) {
                callback.onError(s);
            }

            private String currentId() {
                String key = CollectionUtils.findKeyByValue(nativeListeners, this);
                return key == null ? "" : key;
            }
        };
    }

    private RewardedAdBase createRewardedInterstitialAdListener() {
        return new RewardedAdBase() {
            @Override
            public void onAdHidden() {
                // Clean rewarded interstitial ad references.
                clearRewardedInterstitialShown(currentId(), currentRewardedInterstitialAd());
                destroyAdForPlacement(rewardedInterstitialAds, currentId());

                if (!getPlacementState(currentId()).isPaused()) {
                    Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + currentId());
                    getPlacementState(currentId()).clearRequest().setPaused(true);
                    forEachCallback(AdEventAdapter::onOpened);
                    getRewardedInterstitialCallbacks(currentId()).clear();
                } else {
                    getPlacementState(currentId()).clearRequest();
                }
            }

            @Override
            public void onLoadFailed(String errorCode) {
                // Clean rewarded interstitial ad references.
                destroyAdForPlacement(rewardedInterstitialAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchLoadError(errorCode));
            }

            @Override
            public void onDisplayFailed(String errorCode) {
                // Disable publisher ad block, if error is caught.
                if (takeErrorCode() == -23) {
                    disableFullscreenLoadBlock();
                }

                // Clean rewarded interstitial ad references.
                destroyAdForPlacement(rewardedInterstitialAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchShowError(errorCode));
            }

            @Override
            public void onAdShown() {
                // Mark the current rewarded interstitial instance as displayed.
                markRewardedInterstitialShown(currentRewardedInterstitialAd());
                Log.i("BGNAdLoader", "RewardedInterstitial onAdShown, id: " + currentId());
                forEachCallback(AdEventAdapter::onCompleted);
                setPlacement("rewarded_interstitial", currentId());
                getPlacementState(currentId()).setShown(true).setRequested(true);
            }

            @Override
            public void onRewardCompleted(@Nullable Object rewardedItem) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                forEachCallback(callback -> notifyReward(rewardedItem, callback));
            }

            @Override
            void onRewardedReady(@NonNull MaxAd ad) {
                // Get placement of this rewarded interstitial instance and dispatch cached success callbacks.
                String placement = currentId();
                ChainedAdHolder<MaxRewardedInterstitialAd> currentHolder = getOrCreateAdHolder(rewardedInterstitialAds, placement);
                notifyAdLoaded("rewarded_interstitial", placement);
                String networkName = ad.getNetworkName();

                Log.i("BGNAdLoader", "RewardedInterstitial onAdLoaded with ID: " + currentId() + ", network name: " + networkName);
                rewardedInterstitialLoadTimes.put(placement, SystemClock.elapsedRealtime());
                currentHolder.setState(AdState.LOADED);
                currentHolder.setAd(ad);
                getPlacementState(currentId()).setLoading(false);

                // Load success reaches AdEventAdapter as onClosed with the placement. A show error
                // arrives as onClicked.
                forEachCallback(adEventAdapter -> notifyClosed(placement, adEventAdapter));
            }

            private MaxRewardedInterstitialAd currentRewardedInterstitialAd() {
                String currentId = currentId();
                ChainedAdHolder<MaxRewardedInterstitialAd> currentHolder = getOrCreateAdHolder(rewardedInterstitialAds, currentId);
                return currentHolder.getRootValue();
            }

            private void forEachCallback(CollectionUtils.Consumer<AdEventAdapter> consumer) {
                Set<AdEventAdapter> adEventAdapters = CollectionUtils.getOrCompute(rewardedInterstitialCallbacks, currentId(), LinkedHashSet::new);
                CollectionUtils.forEachSafe(adEventAdapters, consumer);
            }

            private void dispatchLoadError(String errorMessage) {
                Log.i("BGNAdLoader", "Rewarded load onAdError: " + errorMessage);
                forEachCallback(adEventListener -> notifyFailed(errorMessage, adEventListener));
                rewardedInterstitialLoadTimes.remove(currentId());
                getPlacementState(currentId()).setLoading(false);
                getRewardedInterstitialCallbacks(currentId()).clear();
                destroyAdForPlacement(rewardedInterstitialAds, currentId());
            }

            private void dispatchShowError(String errorMessage) {
                Log.i("BGNAdLoader", "Rewarded show onAdError: " + errorMessage);
                forEachCallback(adEventListener -> notifyClicked(errorMessage, adEventListener));
                rewardedInterstitialLoadTimes.remove(currentId());
                getPlacementState(currentId()).clearRequest();
                getRewardedInterstitialCallbacks(currentId()).clear();
            }

            private String currentId() {
                String key = CollectionUtils.findKeyByValue(rewardedInterstitialListeners, this);
                return key == null ? "" : key;
            }

            private static void notifyFailed(String s, AdEventAdapter adEventAdapter) {
                adEventAdapter.onFailed(s);
            }

            private static void notifyClosed(String s, AdEventAdapter adEventAdapter) {
                adEventAdapter.onClosed(s);
            }

            private static void notifyClicked(String s, AdEventAdapter adEventAdapter) {
                adEventAdapter.onClicked(s);
            }

            private static void notifyReward(Object o, AdEventAdapter adEventAdapter) {
                adEventAdapter.onReward(o);
            }
        };
    }

    private RewardedAdCompatBase createRewardedAdListener() {
        return new RewardedAdCompatBase() {
            @Override
            public void onAdHidden() {
                // Clean rewarded ad references.
                clearRewardedShown(currentId(), currentRewardedAd());
                destroyAdForPlacement(rewardedAds, currentId());

                // Like the interstitial path, only the first hidden event after setBinderId
                // notifies and clears callbacks.
                if (!getPlacementState(currentId()).isPaused()) {
                    Log.i("BGNAdLoader", "Rewarded onAdHidden, id: " + currentId());
                    getPlacementState(currentId()).clearRequest().setPaused(true);
                    forEachCallback(AdEventListener::onOpened);
                    getRewardedCallbacks(currentId()).clear();
                } else {
                    getPlacementState(currentId()).clearRequest();
                }
            }

            @Override
            public void onLoadFailed(String errorCode) {
                // Clean rewarded ad references.
                destroyAdForPlacement(rewardedAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchLoadError(errorCode));
            }

            @Override
            public void onDisplayFailed(String errorCode) {
                // Disable publisher ad block, if error is caught.
                if (takeErrorCode() == -23) {
                    disableFullscreenLoadBlock();
                }

                // Clean rewarded ad references.
                destroyAdForPlacement(rewardedAds, currentId());
                scheduleFailRetry(currentId(), () -> dispatchShowError(errorCode));
            }

            @Override
            public void onAdShown() {
                // Mark the current rewarded instance as displayed.
                markRewardedShown(currentRewardedAd());
                Log.i("BGNAdLoader", "Rewarded onAdShown, id: " + currentId());
                forEachCallback(AdEventListener::onCompleted);
                setPlacement("rewarded", currentId());
                getPlacementState(currentId()).setShown(true).setRequested(true);
            }

            @Override
            public void onRewardCompleted(@Nullable Object rewardedItem) {
                Log.i("BGNAdLoader", "Rewarded onAdCompleted");
                forEachCallback(callback -> notifyReward(rewardedItem, callback));
            }

            @Override
            void onRewardedReady(@NonNull MaxAd ad) {
                // Get placement of this rewarded instance and dispatch cached success callbacks.
                String placement = currentId();
                ChainedAdHolder<MaxRewardedAd> currentHolder = getOrCreateAdHolder(rewardedAds, placement);
                notifyAdLoaded("rewarded", placement);
                String networkName = ad.getNetworkName();

                Log.i("BGNAdLoader", "Rewarded onAdLoaded with ID: " + currentId() + ", network name: " + networkName);
                rewardedLoadTimes.put(placement, SystemClock.elapsedRealtime());
                currentHolder.setState(AdState.LOADED);
                currentHolder.setAd(ad);
                getPlacementState(currentId()).setLoading(false);

                // Load success reaches AdEventListener as onClosed with the placement. A show
                // error arrives as onClicked.
                forEachCallback(adEventListener -> notifyClosed(placement, adEventListener));
            }

            private MaxRewardedAd currentRewardedAd() {
                String currentId = currentId();
                ChainedAdHolder<MaxRewardedAd> currentHolder = getOrCreateAdHolder(rewardedAds, currentId);
                return currentHolder.getRootValue();
            }

            private void forEachCallback(CollectionUtils.Consumer<AdEventListener> consumer) {
                Set<AdEventListener> adEventListeners = CollectionUtils.getOrCompute(rewardedCallbacks, currentId(), LinkedHashSet::new);
                CollectionUtils.forEachSafe(adEventListeners, consumer);
            }

            private void dispatchLoadError(String errorMessage) {
                Log.i("BGNAdLoader", "Rewarded load onAdError: " + errorMessage);
                forEachCallback(adEventListener -> notifyFailed(errorMessage, adEventListener));
                rewardedLoadTimes.remove(currentId());
                getPlacementState(currentId()).setLoading(false);
                getRewardedCallbacks(currentId()).clear();
                destroyAdForPlacement(rewardedAds, currentId());
            }

            private void dispatchShowError(String errorMessage) {
                Log.i("BGNAdLoader", "Rewarded show onAdError: " + errorMessage);
                forEachCallback(adEventListener -> notifyClicked(errorMessage, adEventListener));
                rewardedLoadTimes.remove(currentId());
                getPlacementState(currentId()).clearRequest();
                getRewardedCallbacks(currentId()).clear();
            }

            private String currentId() {
                String key = CollectionUtils.findKeyByValue(rewardedListeners, this);
                return key == null ? "" : key;
            }

            private static void notifyFailed(String s, AdEventListener adEventListener) {
                adEventListener.onFailed(s);
            }

            private static void notifyClosed(String s, AdEventListener adEventListener) {
                adEventListener.onClosed(s);
            }

            private static void notifyClicked(String s, AdEventListener adEventListener) {
                adEventListener.onClicked(s);
            }

            private static void notifyReward(Object o, AdEventListener adEventListener) {
                adEventListener.onReward(o);
            }
        };
    }

    private Set<AdLoadCallback> getNativeCallbacks(String placement) {
        return CollectionUtils.getOrCompute(nativeCallbacks, placement, LinkedHashSet::new);
    }

    /**
     * New holders hang off the current base instance, which may be null.
     */
    private ChainedAdHolder<MaxInterstitialAd> createInterstitialHolder() {
        return new ChainedAdHolder<>(interstitialAd);
    }

    private ChainedAdHolder<MaxRewardedAd> createRewardedHolder() {
        return new ChainedAdHolder<>(rewardedAd);
    }

    private ChainedAdHolder<MaxRewardedInterstitialAd> createRewardedInterstitialHolder() {
        return new ChainedAdHolder<>(rewardedInterstitialAd);
    }

    private Set<AdEventListener> getRewardedCallbacks(String placement) {
        return CollectionUtils.getOrCompute(rewardedCallbacks, placement, LinkedHashSet::new);
    }

    private RewardedAdCompatBase getRewardedListener(String placement) {
        return CollectionUtils.getOrCompute(rewardedListeners, placement, this::createRewardedAdListener);
    }

    private <T> void forEachCallback(Map<String, Set<T>> callbacks, String placement, CollectionUtils.Consumer<T> consumer) {
        CollectionUtils.forEachSafe(callbacks.get(placement), consumer);
    }

    /**
     * The branch is chosen by which of the field maps was passed. For the three fullscreen maps,
     * the shared ChainedAdHolder.EMPTY is returned while the base instance is null. EMPTY is not
     * stored in the map, so anything set on it is not kept for the placement. Otherwise the
     * placement holder is re-attached to the current base on every call.
     */
    private <T> ChainedAdHolder<T> getOrCreateAdHolder(Map<String, ChainedAdHolder<T>> holders, String placement) {
        // Reads and creation of the base fullscreen instances are guarded by lock, matching
        // loadInterstitialInternal.
        if (System.identityHashCode(holders) == System.identityHashCode(interstitialAds)) {
            synchronized (lock) {
                if (interstitialAd == null)
                    return (ChainedAdHolder<T>) ChainedAdHolder.EMPTY;
                return (ChainedAdHolder<T>) (ChainedAdHolder<?>) CollectionUtils.getOrCompute(interstitialAds, placement, this::createInterstitialHolder).withParent(interstitialAd);
            }
        } else if (System.identityHashCode(holders) == System.identityHashCode(rewardedAds)) {
            synchronized (lock) {
                if (rewardedAd == null)
                    return (ChainedAdHolder<T>) ChainedAdHolder.EMPTY;
                return (ChainedAdHolder<T>) (ChainedAdHolder<?>) CollectionUtils.getOrCompute(rewardedAds, placement, this::createRewardedHolder).withParent(rewardedAd);
            }
        } else if (System.identityHashCode(holders) == System.identityHashCode(rewardedInterstitialAds)) {
            synchronized (lock) {
                if (rewardedInterstitialAd == null)
                    return (ChainedAdHolder<T>) ChainedAdHolder.EMPTY;
                return (ChainedAdHolder<T>) (ChainedAdHolder<?>) CollectionUtils.getOrCompute(rewardedInterstitialAds, placement, this::createRewardedInterstitialHolder).withParent(rewardedInterstitialAd);
            }
        }

        // Native and banner holders have no base instance.
        return CollectionUtils.getOrCompute(holders, placement, ApplovinMaxAdLoader::createEmptyAdHolder);
    }

    private AdLoadState getPlacementState(String placement) {
        return CollectionUtils.getOrCompute(placementStates, placement, AdLoadState::create);
    }

    private static ChainedAdHolder createEmptyAdHolder() {
        return new ChainedAdHolder<>(null);
    }

    private RewardedAdBase getRewardedInterstitialListener(String placement) {
        return CollectionUtils.getOrCompute(rewardedInterstitialListeners, placement, this::createRewardedInterstitialAdListener);
    }

    private Set<AdEventAdapter> getRewardedInterstitialCallbacks(String placement) {
        return CollectionUtils.getOrCompute(rewardedInterstitialCallbacks, placement, LinkedHashSet::new);
    }

    /**
     * Arms the 15 s load timeout first, so that notifyAdLoaded during the re-dispatch sees the
     * placement as already counted. The delay is 1000 ms when useDelay is set and 0 otherwise.
     */
    private void scheduleSuccessCallback(String placementId, boolean useDelay, Runnable whenLoaded) {
        scheduleLoadTimeout(placementId);
        long delayMillis = useDelay ? 1000L : 0L;
        CollectionUtils.postDelayedMain(delayMillis, whenLoaded);
    }

    /**
     * Failures are held until about 1 s after the request. With an elapsed time of 300 ms the
     * dispatch waits 700 ms. Past 1000 ms the delay goes below zero.
     */
    private void scheduleFailRetry(String placementId, Runnable runnable) {
        AdLoadState requestState = getPlacementState(placementId);
        long delayMillis = 1000 - requestState.getElapsedTime();
        CollectionUtils.postDelayedMain(delayMillis, runnable);
    }

    private void scheduleDispatch(String placementId, Runnable dispatch) {
        scheduleSuccessCallback(placementId, true, dispatch);
    }

    /**
     * ad_loaded is sent and the state marked loaded only when no dispatch timeout was pending. A
     * cached ad that is dispatched again is therefore not counted twice.
     */
    public void notifyAdLoaded(String adType, String placement) {
        if (!cancelLoadTimeout(placement)) {
            getPlacementState(placement).markTimestamp();
            BGNAnalytics.event(application, "ad_loaded")
                    .addParam("ad_type", adType)
                    .addParam("ad_id", placement)
                    .send();
        }
    }

    public void logAdRequest(String adType, String placement) {
        BGNAnalytics.event(application, "ad_request")
                .addParam("ad_type", adType)
                .addParam("ad_id", placement)
                .send();
    }

    /**
     * True once an hour has passed since the load. A value of 0 means never loaded and gives
     * false. For example, a load at 10,000 ms makes this true from 3,610,000 ms on.
     */
    public boolean isInterstitialOnCooldown(String placement) {
        long loadTime = CollectionUtils.getOrDefault(interstitialLoadTimes, placement, 0L);
        return loadTime > 0L && SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR_MS;
    }

    public boolean isNativeOnCooldown(String placement) {
        long loadTime = CollectionUtils.getOrDefault(nativeLoadTimes, placement, 0L);
        return loadTime > 0L && SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR_MS;
    }

    public boolean isNativeLoadBlocked(String placement) {
        // Skip call if SDK is not ready.
        if (!sdkGate.isReady()) {
            return false;
        }

        return isAdAvailable(placement);
    }

    public boolean isRewardedInterstitialOnCooldown(String placement) {
        long loadTime = CollectionUtils.getOrDefault(rewardedInterstitialLoadTimes, placement, 0L);
        return loadTime > 0L && SystemClock.elapsedRealtime() >= loadTime + ONE_HOUR_MS;
    }

    /**
     * Acts only while the base ad is on screen. It sets the shared reinitRequested flag and runs
     * the hidden path so the show queue is flushed. Only initActivity reads and clears the flag.
     */
    void prepareInterstitialReload() {
        if (interstitialAd != null && interstitialAd.isShowing()) {
            reinitRequested = true;
            getGlobalInterstitialListener().onAdHidden();
        }
    }

    void prepareRewardedInterstitialReload() {
        if (rewardedInterstitialAd != null && rewardedInterstitialAd.isShowing()) {
            reinitRequested = true;
            getGlobalRewardedInterstitialListener().onAdHidden();
        }
    }

    void prepareRewardedReload() {
        if (rewardedAd != null && rewardedAd.isShowing()) {
            reinitRequested = true;
            getGlobalRewardedListener().onAdHidden();
        }
    }

    /**
     * Clears paused, so the next onAdHidden for this placement notifies listeners once.
     */
    @Override
    public void setBinderId(String pageId, String binderId) {
        getPlacementState(binderId).setPaused(false);
        BGNAnalytics.event(application, "ad_view_request")
                .addParam("ad_type", pageId)
                .addParam("ad_id", binderId)
                .send();
    }

    @Override
    public void setPlacement(String isInterstitialAd, String placementId) {
        BGNAnalytics.event(application, "ad_view")
                .addParam("ad_type", isInterstitialAd)
                .addParam("ad_id", placementId)
                .send();
    }

    /**
     * An entry loaded more than an hour ago is dropped here as a side effect, and false is
     * returned.
     */
    @Override
    public boolean isAdAvailable(String placementId) {
        if (isNativeOnCooldown(placementId)) {
            nativeAds.remove(placementId);
            nativeLoadTimes.remove(placementId);
            return false;
        }

        return getOrCreateAdHolder(nativeAds, placementId).getValue() != null;
    }

    /**
     * True only while the native holder is in the loading state and the SDK gate is ready.
     */
    @Override
    public boolean isAdLoaded(String placementId) {
        return sdkGate.isReady() &&
                getOrCreateAdHolder(nativeAds, placementId).isLoading() &&
                !getPlacementState(placementId).isExpired() &&
                !isRewardedInterstitialOnCooldown(placementId);
    }

    /**
     * A placement still loading is left alone, and only cached entries are dropped.
     */
    @Override
    public void destroyAd(String placement) {
        if (isAdLoaded(placement)) {
            return;
        }

        nativeAds.remove(placement);
        nativeLoadTimes.remove(placement);
    }

    /**
     * The activity argument is not read.
     */
    @Override
    public boolean isAdShowing(Activity activity, String placement) {
        if (!sdkGate.isReady()) {
            return false;
        }

        ChainedAdHolder<MaxInterstitialAd> adHolder = getOrCreateAdHolder(interstitialAds, placement);
        return adHolder.isLoaded() &&
                adHolder.getRootValue().isReady() &&
                !getPlacementState(placement).isExpired() &&
                !getPlacementState(placement).isShown() &&
                !isInterstitialOnCooldown(placement);
    }

    @Override
    public boolean canShowAd(Activity activity, String placement) {
        return sdkGate.isReady() &&
                getOrCreateAdHolder(interstitialAds, placement).isLoading() &&
                !getPlacementState(placement).isExpired() &&
                !isInterstitialOnCooldown(placement);
    }

    /**
     * Only drops the waiting native callbacks for the placement. No load starts.
     */
    @Override
    public void loadAd(String placementId) {
        Set<AdLoadCallback> adLoadCallbacks = CollectionUtils.getOrCompute(nativeCallbacks, placementId, LinkedHashSet::new);
        adLoadCallbacks.clear();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        revenueListener.onAdRevenuePaid(ad);
    }
}
