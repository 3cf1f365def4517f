/*
 * Application base that, in attachBaseContext, records whether this launch follows an update,
 * installs MultiDex and wraps the base context with LocaleHelper according to the subclass's
 * isStrictMode answer; onCreate then publishes the static instance and runs library setup. Shared
 * preferences are routed through LockedSharedPreferences, and every activity start goes through
 * the IntentBlocker list before the platform call. The foreground activity comes from an
 * ActiveActivityTracker that is registered during setup. Consent and data restriction both come
 * from one stored boolean in the default locked preferences.
 */
package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.debugpanel.DebugPanelPrefs;
import com.syvano.core.provider.CrossPromotionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.prefs.ArgumentChecks;
import app.prefs.ActivityProvider;
import app.prefs.LockedSharedPreferences;
import prefs.ConsentProvider;
import prefs.PurchaseTracker;
import app.util2.CollectionUtils;
import startup.StartupHooks;
import library.LibraryInit;
import model.CrossPromotionRecord;
import services.ServiceFactory;

public abstract class BaseApplication extends Application implements PurchaseTracker, ToggleableCheck, ActivityProvider, DebugPropertyListener, ConsentProvider {
    /**
     * Tasks deferred by runWhenReady; the post made in installMultiDex drains them later on the
     * main looper.
     */
    private final Queue<Runnable> pendingTasks = new LinkedBlockingQueue<>();
    private final List<ProviderInfo> providers = new ArrayList<>();
    /**
     * Checked before each start call, and any one reporting a block cancels that start; in this
     * class only removeInterceptor changes it.
     */
    private final List<IntentBlocker> interceptors = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered as lifecycle callbacks in initLibraries, so it sees activities only from onCreate
     * onward.
     */
    private final ActiveActivityTracker activityTracker = new ActiveActivityTracker();
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;
    /**
     * One callback tied to one activity's lifetime; attachCallback replaces it and that activity's
     * destroy clears it.
     */
    private CollectionUtils.Consumer<String> pendingCallback;
    private String pendingName = "";
    private boolean initialized = false;
    private boolean appUpdated = false;
    private Boolean cachedFlag = null;
    /**
     * Static copy of the isStrictMode answer taken in attachBaseContext; it decides how
     * LocaleHelper wraps the base context and is read through usesBaseContextFlag.
     */
    private static boolean usesBaseContext;

    /**
     * Compares the package's install data with the values saved last time, then overwrites them.
     * It uses the given base context's own preferences, so the getSharedPreferences override below
     * is not involved. Any failure is swallowed, and appUpdated keeps its previous value.
     */
    private void recordVersionInfo(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences("version_preferences", MODE_PRIVATE);
            int versionCode = pInfo.versionCode;
            long timestamp = pInfo.firstInstallTime;
            long lastUpdateTime = pInfo.lastUpdateTime;
            // True only if the package changed since install and the saved code is missing or
            // differs: first install 1000, last update 2000, saved code 5, current 6 gives true; a
            // later run with saved 6 gives false; a fresh install with equal times gives false.
            appUpdated = lastUpdateTime > timestamp && (!prefs.contains("version_code") ||
                    prefs.getInt("version_code", 0) != versionCode);

            // Record the current version code and install times.
            prefs.edit()
                    .putInt("version_code", versionCode)
                    .putLong("first_install_time", timestamp)
                    .putLong("last_update_time", lastUpdateTime)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the installed_from_app user property to the campaign name, but only when a provider
     * record was found and analytics allows logging; exceptions from the name lookup or the
     * logging are dropped.
     */
    private void trackCrossPromotion(boolean foundProvider, CrossPromotionRecord record) {
        if (!foundProvider || !BGNAnalytics.canLog())
            return;

        try {
            String campaign = CrossPromotionManager.getCampaignName(record.getSource());
            BGNAnalytics.setUserProperty(this, "installed_from_app", campaign);
            Log.i("BGNApplication", "The application is installed with " + campaign + " cross promotion.");
        } catch (Exception ignored) { }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void attachBaseContext(Context base) {
        // Version bookkeeping gets the raw base context because this object has no base context
        // attached yet.
        CollectionUtils.runAsync(() -> recordVersionInfo(base));
        installMultiDex(base);
        // Must be set before forceUsLocale, which takes it as an argument; it calls the subclass's
        // isStrictMode before attachment finishes.
        usesBaseContext = isStrictMode();
        Context localizedBase = LocaleHelper.forceUsLocale(base, usesBaseContext);
        // The wrapped context becomes this application's base, so resources and configuration
        // follow the forced locale.
        super.attachBaseContext(localizedBase);
    }

    /**
     * Library startup, run from onCreate in this fixed order. The activity tracker is registered
     * here, and the cross-promotion lookup waits until analytics reports it is initialized.
     */
    private void initLibraries() {
        StartupHooks.register(this);

        LockedSharedPreferences.initLocksDir(this);
        ArgumentChecks.init(this);
        ServiceFactory.registerServices(this);
        CollectionUtils.setWebViewDataDirectorySuffix(this);
        LibraryInit.start(this);
        DebugPanelPrefs.initialize(this);
        registerActivityLifecycleCallbacks(activityTracker);
        BGNAnalytics.runAfterInit(this, this::registerCrossPromotion);
    }

    //region Callbacks

    @CallSuper
    @Override
    public void onDebugPropertyChanged(String propertyName, boolean enabled, boolean userAction) {
        // The property name is joined directly to the suffix to form the event name, and
        // user_choice records whether a person made the change.
        BGNAnalytics.event(this, propertyName + "debug_property_changed").put("user_choice", userAction).log();
    }

    //endregion

    //region Public methods

    public abstract boolean isStrictMode();

    /**
     * Always true, so runWhenReady runs every task at once.
     */
    public final boolean isReady() {
        return true;
    }

    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        // In this branch the platform preferences are returned unwrapped.
        if (initialized) {
            return super.getSharedPreferences(name, mode);
        }

        // Multi-process mode, or a name that isPrefsName recognizes, gets a locked instance whose
        // underlying preferences are opened lazily through getPrefsDirect. Any other name gets the
        // platform instance wrapped with the false flag.
        boolean match = (mode & MODE_MULTI_PROCESS) != 0 || LockedSharedPreferences.isPrefsName(getPackageName(), name);
        return match ?
                LockedSharedPreferences.openLocked(this, name, () -> getPrefsDirect(name, mode)) :
                LockedSharedPreferences.wrap(this, name, super.getSharedPreferences(name, mode), false);
    }

    /**
     * Stores the callback until the given activity is destroyed.
     *
     * @param callback The callback to attach.
     */
    public final void attachCallback(BaseActivity activity, CollectionUtils.Consumer<String> callback) {
        // Only one callback is held, so a second call replaces the first, and the first activity's
        // destroy still clears whichever callback is current.
        pendingCallback = callback;
        activity.addLifecycleCallbacks(new LifecycleAdapter<BaseActivity>() {
            @Override
            public void onDestroy(@NonNull BaseActivity source) {
                // LifecycleAdapter calls this at most once, on the first destroy-view or on a
                // destroy the host dispatches itself.
                pendingCallback = null;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before library setup so that code run from initLibraries can reach it through
        // getInstance.
        instance = this;
        runWhenReady(this::initLibraries);
    }

    /**
     * Installs MultiDex.
     *
     * @see MultiDex#install(Context)
     */
    public final void installMultiDex(Context base) {
        MultiDex.install(base);
        // Resets the flag so getSharedPreferences takes the wrapping path; the drain runs queued
        // tasks later on the main looper.
        initialized = false;
        mainHandler.post(this::drainPendingTasks);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Runs the runnable now if the application is ready, otherwise queues it.
     * @param runnable The function to run on app READY.
     */
    public final void runWhenReady(Runnable runnable) {
        if (isReady()) {
            runnable.run();
        } else {
            // The queue is created without a capacity, so offer accepts tasks up to
            // Integer.MAX_VALUE entries.
            pendingTasks.offer(runnable);
        }
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Every intent is checked first, and one blocked intent drops the whole batch, so none of
        // its activities start.
        for (Intent intent : intents) {
            boolean blocked = CollectionUtils.anyReverse(interceptors, arg -> handlesActivities(intent, arg));
            if (blocked) return;
        }

        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        for (Intent intent : intents) {
            boolean blocked = CollectionUtils.anyReverse(interceptors, arg -> handlesActivitiesWithBundle(intent, arg));
            if (blocked) return;
        }

        super.startActivities(intents, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Interceptors see only the intent, not the options.
        boolean blocked = CollectionUtils.anyReverse(interceptors, dialog -> handlesActivityWithBundle(intent, dialog));
        if (blocked) return;

        super.startActivity(intent, options);
    }

    @Override
    public void startActivity(Intent intent) {
        boolean blocked = CollectionUtils.anyReverse(interceptors, dialog -> handlesActivity(intent, dialog));
        if (blocked) return;

        super.startActivity(intent);
    }

    @Override
    public AppCompatActivity getActivity() {
        // May be null, as currentActivity declares, since both read the same tracker.
        return activityTracker.getActiveActivity();
    }

    /**
     * Removes the interceptor to be run before it starts directly by any agent.
     *
     * @param interceptor The interceptor instance.
     */
    public void removeInterceptor(IntentBlocker interceptor) {
        interceptors.remove(interceptor);
    }

    /**
     * Gets the current activity in the foreground.
     *
     * @return The current activity.
     */
    @Nullable
    public final BaseActivity currentActivity() {
        return activityTracker.getActiveActivity();
    }

    //endregion

    //region Private methods

    private SharedPreferences getPrefsDirect(String name, int mode) {
        // Calls the platform method directly, so the lazy opener in getSharedPreferences does not
        // recurse into the override.
        return super.getSharedPreferences(name, mode);
    }

    private void drainPendingTasks() {
        CollectionUtils.drainQueueSafe(pendingTasks, Runnable::run);
    }

    private void registerCrossPromotion() {
        // The lookup result is passed to trackCrossPromotion.
        CrossPromotionManager.resolveCrossPromotion(this, this::trackCrossPromotion);
    }

    /**
     * All four handles helpers ask blocksIntent with the intent alone, and the start overloads
     * differ only in which helper they name.
     */
    private static boolean handlesActivities(Intent intent, IntentBlocker blocker) {
        return blocker.blocksIntent(intent);
    }

    private static boolean handlesActivitiesWithBundle(Intent intent, IntentBlocker blocker) {
        return blocker.blocksIntent(intent);
    }

    private static boolean handlesActivityWithBundle(Intent intent, IntentBlocker blocker) {
        return blocker.blocksIntent(intent);
    }

    private static boolean handlesActivity(Intent intent, IntentBlocker blocker) {
        return blocker.blocksIntent(intent);
    }

    /**
     * False until attachBaseContext has run.
     */
    static boolean usesBaseContextFlag() {
        return usesBaseContext;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled here; subclasses may override it.
        return true;
    }

    /**
     * Consent is the user's stored choice for the third-party SDKs; until one is stored, none is given.
     */
    @Override
    public boolean isConsentGranted() {
        return LockedSharedPreferences.getDefault(this).getBoolean("com.acmeapps.analyticsmodule.THIRD_PARTY_SDKS_ACTIVE", false);
    }

    @Override
    public boolean isDataRestricted() {
        // Restricted exactly when the stored consent is not true, including when nothing has been
        // stored.
        return !isConsentGranted();
    }

    //endregion


    //region Keys

    public abstract String getAppId();

    //endregion
}
