/*
 * Controls ad-network startup for the app. It stores consent and personalization flags in a
 * private preference file, gates every ad request on premium status and stored permission, and
 * runs AppLovin SDK initialization on a dedicated background thread. Activity resumes and the
 * showAd, prepareAd and presentAd calls all go through requestInit, which lets one initialization
 * run at a time and queues one retry for callers that arrive meanwhile. When initialization
 * finishes, finishInit passes the consent value to the visibility listener, marks the handler
 * ready and releases queued runWhenReady tasks onto the main thread.
 */
package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.syvano.core.LifecycleListener;
import com.syvano.purchases.PurchaseManager;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdController;
import ads.AdControllerHolder;
import ads.AdVisibilityListener;

import app.prefs.ActivityLifecycleListener;
import app.prefs.LockedSharedPreferences;
import app.prefs.PrefsChange;

import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import util.TraceUtils;
import app.util2.ViewUtils;

public class AdRequestHandler extends AdController implements ActivityLifecycleListener, LifecycleListener {
	/**
	 * Tasks from runWhenReady that arrived before initialization finished; finishInit posts them
	 * to the main thread.
	 */
	private final Queue<Runnable> deferredTasks = new BoundedQueue<>(10);
	/**
	 * Retry requests made while an initialization was running; they are drained through
	 * CollectionUtils.runAsync after each attempt ends.
	 */
	private final Queue<Runnable> deferredInitTasks = new BoundedQueue<>(3);
	/**
	 * Set by finishInit and cleared by refreshAds; isBlocked reports it, so once it is true,
	 * activity resumes stop triggering initialization.
	 */
	private final AtomicBoolean ready = new AtomicBoolean(false);
	/**
	 * Claimed by compareAndSet in requestInit and released in the finally block of initializeSdk,
	 * so at most one initialization is posted at a time.
	 */
	private final AtomicBoolean initInProgress = new AtomicBoolean(false);
	private final Application application;
	private final SharedPreferences prefs;

	private Handler initHandler;
	private HandlerThread initThread;
	private AdVisibilityListener callback;

	/**
	 * True once an initializeSdk body has completed without throwing; after that, a plain request
	 * against an already initialized SDK does nothing and does not call finishInit.
	 */
	private boolean initialized = false;
	/**
	 * Set by refreshAds so the next initializeSdk run takes the reinitialize branch; that run
	 * clears it.
	 */
	private boolean needsReinit = false;

	@SuppressLint("RestrictedApi")
	public AdRequestHandler(@NonNull Application application, @Nullable AdVisibilityListener visibilityListener) {
		this.application = application;
		this.callback = visibilityListener;

		prefs = application.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);

		// Writes false to an SDK preference in the SDK's own preference file, and listens on that
		// file so onPreferenceChanged can set it back to false whenever it flips to true.
		final SharedPreferences applovinPrefs = application.getSharedPreferences("com.applovin.sdk.1", Context.MODE_PRIVATE);
		applovinPrefs.edit().putBoolean("com.applovin.sdk.D4RB.fullscreen_ads_block_publisher_load_if_another_showing", false).apply();
		LockedSharedPreferences.addListener("com.applovin.sdk.1", change -> onPreferenceChanged(applovinPrefs, change));

		// Only the most recent instance stays registered in AdControllerHolder; in debuggable
		// builds, replacing another instance logs a warning with a stack trace.
		if (AdControllerHolder.controller != null && AdControllerHolder.controller != this && CollectionUtils.isDebuggable()) {
			Log.w("AdRequestHandler", "It is not advised to create multiple instances of this object. Use AdRequestHandler.getInstance() to get the existing instance if necessary.", new Throwable());
		}

		AdControllerHolder.controller = this;

		application.registerActivityLifecycleCallbacks(this);

		migratePersonalizedAdsPref();
		// Starts the background thread now, so the first initialization request has a looper to
		// post to.
		getInitHandler();
	}

	@SuppressWarnings("deprecation")
	private Handler getInitHandler() {
		if (initHandler == null) {
			initThread = new HandlerThread("BGNAds_InitializeHandlerThread");
			initThread.setDaemon(true);
			initThread.start();
			initHandler = new Handler(initThread.getLooper());
		}

		return initHandler;
	}

	/**
	 * Moves the old personalized-ads flag, stored in the default preferences under the package
	 * name plus a suffix, into this handler's preference file and deletes the old key. Permission
	 * is recorded as granted when there is no listener or the listener reports visible. The method
	 * returns early when the old key is absent, so the move happens once.
	 */
	private void migratePersonalizedAdsPref() {
		@SuppressWarnings("deprecation")
		final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application);
		final String keyOldPrefs = application.getPackageName() + "_PERSONALIZED_ADS";
		if (!defaultPrefs.contains(keyOldPrefs)) {
			return;
		}

		final boolean permissionGranted = callback == null || callback.isVisible();
		boolean personalizedAds = defaultPrefs.getBoolean(keyOldPrefs, true);
		defaultPrefs.edit()
				.remove(keyOldPrefs)
				.apply();

		prefs.edit()
				.putBoolean("personalized_ads", personalizedAds)
				.putBoolean("permission_accepted", permissionGranted)
				.apply();
	}

	private static void resetBlockPreference(SharedPreferences prefs, PrefsChange change) {
		prefs.edit().putBoolean(change.getKey(), false).apply();
	}

	// Resets AppLovin's "block load if another showing" flag shortly after it gets enabled
	private static void onPreferenceChanged(SharedPreferences prefs, PrefsChange change) {
		if (change.getKey().contains("fullscreen_ads_block_publisher_load_if_another_showing") &&
				Boolean.TRUE.equals(change.getValue())) {
			CollectionUtils.postDelayedBackground(1000L, () -> resetBlockPreference(prefs, change));
		}
	}

	/**
	 * Notifies the listener first, then sets ready, so runWhenReady callers that arrive after this
	 * point post directly; tasks queued before it are drained here.
	 */
	private void finishInit(boolean visible) {
		if (callback != null) {
			callback.onVisibilityChanged(visible);
		}

		ready.set(true);
		flushDeferredTasks();
	}

	@WorkerThread
	private void initializeSdk(boolean visible, Activity activity) {
		try {
			TraceUtils.begin("adInitialize");

			// Consent follows visible: true gives user consent and clears do-not-sell, and false
			// does the reverse.
			AppLovinPrivacySettings.setDoNotSell(!visible, application);
			AppLovinPrivacySettings.setHasUserConsent(visible, application);

			final Runnable onFinish = () -> finishInit(visible);
			final AppLovinSdk sdkInstance = AppLovinSdk.getInstance(activity.getApplication());

			// Normal path: initialize the SDK if needed; if the SDK is already running but this
			// handler has not yet finished once, finish immediately.
			if (!needsReinit) {
				if (!sdkInstance.isInitialized()) {
					sdkInstance.getSettings().setVerboseLogging(CollectionUtils.checkDebuggable(application));
					sdkInstance.setMediationProvider("max");

					AppLovinSdk.initializeSdk(activity.getApplication(),
							configuration -> onFinish.run());
				} else if (!initialized) {
					sdkInstance.setMediationProvider("max");
					onFinish.run();
				}
			} else {
				// Reinitialize path requested by refreshAds; the flag is cleared first so later
				// requests take the normal path.
				needsReinit = false;
				if (!"max".equals(sdkInstance.getMediationProvider())) {
					sdkInstance.setMediationProvider("max");
				}

				sdkInstance.getSettings().setVerboseLogging(CollectionUtils.checkDebuggable(application));
				if (sdkInstance.isInitialized()) {
					try {
						// Calls the SDK's private static reinitializeAll with three null Boolean
						// arguments; a failure is only logged, and finishInit is still posted.
						Method reinitMethod = AppLovinSdk.class.getDeclaredMethod("reinitializeAll",
								Boolean.class, Boolean.class, Boolean.class);
						reinitMethod.setAccessible(true);
						reinitMethod.invoke(null, null, null, null);
					} catch (Exception e) {
						Log.e("AdRequestHandler", "performInitializeInternal: Failed to call reinitialize method.", e);
					}

					// This branch has no completion callback, so ready is restored after a fixed
					// 3000 ms on the main thread.
					CollectionUtils.postDelayedMain(3000L, onFinish);
				} else {
					AppLovinSdk.initializeSdk(activity.getApplication(),
							configuration -> onFinish.run());
				}
			}

			initialized = true;
		} catch (Exception e) {
			if (CollectionUtils.isDebuggable()) {
				Log.e("AdRequestHandler", "Error happened while initializing ad networks.", e);
			}
		} finally {
			TraceUtils.end("adInitialize");

			// Released even when initialization threw, so a failed attempt does not block later
			// requests; queued retries then compete for the flag again.
			initInProgress.set(false);
			flushDeferredInitTasks();
		}
	}

	/**
	 * If the flag is free, posts initialization; otherwise, with allowOnStack, queues a retry. The
	 * retry calls back with allowOnStack false, so a retry that still finds an attempt running is
	 * dropped rather than queued again.
	 */
	private void requestInit(Activity activity, boolean visible, boolean allowOnStack) {
		if (initInProgress.compareAndSet(false, true)) {
			postInit(activity, visible);
		} else if (allowOnStack) {
			deferredInitTasks.offer(() -> retryInit(activity, visible));
		}
	}

	@Override
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public boolean isReady() {
		// Premium users never get ads; otherwise readiness is just the stored permission_accepted
		// flag, which defaults to false.
		if (PurchaseManager.isPremiumUnlocked()) {
			Log.i("BGNAdLoader", "The user is premium, not loading ads.");
			return false;
		}

		boolean visible = prefs.getBoolean("permission_accepted", false);
		if (!visible) {
			Log.i("BGNAdLoader", "Ad permissions are not accepted, not loading ads.");
		}

		return visible;
	}

	void refreshAds(Activity activity) {
		// Ignored while an initialization is running; otherwise it clears ready and forces the
		// reinitialize branch on the next attempt.
		if (initInProgress.get()) {
			return;
		}

		needsReinit = true;
		ready.set(false);
		showAd(activity);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		initHandler.removeCallbacksAndMessages(null);
		initThread.quit();
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		// Once ready is set, resumes are ignored. Finishing activities, and those whose theme sets
		// windowDisablePreview or windowNoDisplay as ViewUtils.hasThemeAttribute reports, are
		// skipped.
		if (isBlocked()) {
			return;
		}

		if (!activity.isFinishing()
				&& !ViewUtils.hasThemeAttribute(activity, android.R.attr.windowDisablePreview)
				&& !ViewUtils.hasThemeAttribute(activity, android.R.attr.windowNoDisplay)
				&& isReady()) {
			requestInit(activity, hasPendingAd(), true);
		}
	}

	@Override
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public void runWhenReady(Runnable runnable) {
		if (ready.get()) {
			CollectionUtils.postMainThread(runnable);
		} else {
			deferredTasks.offer(runnable);
		}
	}

	@Override
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public void showAd(Activity activity) {
		// Writes the stored personalized_ads value back, so its default of true becomes explicit,
		// then initializes with that value.
		setPersonalizedAds(hasPendingAd());
		if (isReady()) {
			requestInit(activity, hasPendingAd(), true);
		}
	}

	@Override
	public void prepareAd(Activity activity) {
		// Records permission before calling showAd, so isReady passes unless the user is premium.
		prefs.edit().putBoolean("permission_accepted", true).apply();
		showAd(activity);
	}

	@Override
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public void presentAd(Activity activity, boolean visible) {
		// The caller's value replaces the stored personalization flag and serves as the consent
		// value for initialization.
		setPersonalizedAds(visible);
		if (isReady()) {
			requestInit(activity, visible, true);
		}
	}

	private void flushDeferredTasks() {
		CollectionUtils.drainQueueSafe(deferredTasks, CollectionUtils::postMainThread);
	}

	private void flushDeferredInitTasks() {
		CollectionUtils.drainQueueSafe(deferredInitTasks, CollectionUtils::runAsync);
	}

	private void retryInit(Activity activity, boolean visible) {
		requestInit(activity, visible, false);
	}

	private void postInit(Activity activity, boolean visible) {
		getInitHandler().post(() -> initializeSdk(visible, activity));
	}

	private void setPersonalizedAds(boolean personalizedAds) {
		prefs.edit().putBoolean("personalized_ads", personalizedAds).apply();
	}

	@Override
	@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public boolean hasPendingAd() {
		return prefs.getBoolean("personalized_ads", true);
	}

	@Override
	public boolean isShowingAd() {
		return prefs.getBoolean("permission_accepted", false);
	}

	@Override
	public boolean isBlocked() {
		return ready.get();
	}
}
