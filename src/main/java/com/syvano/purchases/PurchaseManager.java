/*
 * Keeps one process-wide, static view of the user's billing and premium state and passes changes
 * on to UI listeners. A BillingManager given to initialize becomes the shared client, and client
 * access goes through withClientOr, fromClient or runWithClient, which read it under lock and fall
 * back to defaults when it is absent; many public methods return neutral values until the client
 * reports initialized. Activity and fragment lifecycle callbacks register listeners, start
 * connection and query tasks, and disconnect the client once no billing-aware screen or listener
 * is left. A new SubscriptionStatus goes through dispatchSubscriptionStatus, which writes the
 * subscription and in-app flags to SharedPreferences and posts listener callbacks to the main
 * thread, holding them back while a verify dialog is shown. It also formats prices and ISO 8601
 * periods for display and records analytics tracking events.
 */
package com.syvano.purchases;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseApplication;
import com.syvano.core.BaseActivity;
import com.syvano.core.LifecycleHost;
import com.syvano.core.LifecycleListener;
import com.syvano.core.debugpanel.DebugPanelPrefs;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.webservice.responses.SkuInfo;
import com.syvano.webservice.responses.SubscriptionPurchase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import billing.SubscriptionPlan;
import subscription.HostRef;
import billing.WindowFocusFragment;

import app.billing.ActivityHolder;
import app.premium.ForegroundActivityTracker;
import app.premium.PremiumHost;
import app.premium.PromoPlacement;
import overlay.OverlayAware;
import app.billing.BillingInitPolicy;
import app.billing.PurchaseListener;
import model.SkuFlags;
import app.billing.SubscriptionStatus;

import app.billing2.BillingManager;

import app.executor.NoOpTaskExecutor;
import app.util2.TrackingScheduledExecutor;
import app.executor.TaskExecutor;

import app.util2.CollectionUtils;
import app.util2.DeviceChecks;
import app.util2.Logger;
import app.util2.NonEmptyStrings;
import util.ReentryGuard;
import app.util2.ThrowableSource;
import app.util2.TimeFormatter;
import util.TraceUtils;

import app.prefs.InMemoryPrefs;

import app.foreground.ForegroundMonitors;

import com.valsalor.toast.ToastHelper;

/**
 * All members are static, so every caller in the process shares the same client, preferences,
 * listener sets and status fields.
 */
public class PurchaseManager {
    /**
     * A snapshot of the premium related states, used to skip dispatching the same update twice.
     */
    private static class SubscriptionStateSnapshot {
        /**
         * forced and refreshed are the arguments passed to dispatchUpdated. The other five fields
         * are read from the live premium getters when the snapshot is built, so two snapshots are
         * equal only when both the caller's flags and the whole derived premium state match.
         */
        private boolean forced, refreshed;
        private boolean premium, entitled, inGracePeriod, inAccountHold, paused;
        /**
         * The getters called here load the subscription status and read SharedPreferences, so a
         * snapshot records state at construction time. Before the manager is ready, isSubscribed
         * and isInAppPurchased return false, which feeds into these fields.
         */
        private SubscriptionStateSnapshot(boolean forced, boolean refreshed) {
            this.forced = forced;
            this.refreshed = refreshed;
            this.premium = isPremiumUnlocked();
            this.entitled = isPremiumUser();
            this.inGracePeriod = isGracePeriod();
            this.inAccountHold = isAccountHold();
            this.paused = isPaused();
        }

        /**
         * Value equality over all seven booleans; dispatchUpdated uses it through
         * CollectionUtils.equalsNullable to drop an update identical to the previous one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubscriptionStateSnapshot)) return false;

            SubscriptionStateSnapshot that = (SubscriptionStateSnapshot) o;

            if (forced != that.forced) return false;
            if (refreshed != that.refreshed) return false;
            if (premium != that.premium) return false;
            if (entitled != that.entitled) return false;
            if (inGracePeriod != that.inGracePeriod) return false;
            if (inAccountHold != that.inAccountHold) return false;
            return paused == that.paused;
        }

        /**
         * Combines each flag as 0 or 1 with the usual 31 multiplier, matching equals. For example,
         * with only forced true the result is 31 to the sixth power, 887503681, which still fits
         * in an int.
         */
        @Override
        public int hashCode() {
            int result = forced ? 1 : 0;
            result = 31 * result + (refreshed ? 1 : 0);
            result = 31 * result + (premium ? 1 : 0);
            result = 31 * result + (entitled ? 1 : 0);
            result = 31 * result + (inGracePeriod ? 1 : 0);
            result = 31 * result + (inAccountHold ? 1 : 0);
            result = 31 * result + (paused ? 1 : 0);
            return result;
        }

        @NonNull
        private static SubscriptionStateSnapshot create(boolean forced, boolean refreshed) {
            return new SubscriptionStateSnapshot(forced, refreshed);
        }
    }

    /**
     * Callback for runLocked, which runs it while holding the monitor of the target it receives.
     */
    private interface LockedAction<T> {
        void run(T target);
    }

    private static final String BGNPURCHASES_TAG = "BGNPurchasesManager";

    /**
     * Fallback application used only when BaseApplication.getInstance() returns null; written by
     * setApplicationIfMissing and setApplicationFromFragment, and only while no application is
     * known.
     */
    @Nullable
    private static Application currentApp;
    /**
     * Cached by getPreferences the first time it gets a non-null context; isPrefsReady also
     * requires it before any flag is read or written.
     */
    @Nullable
    private static SharedPreferences prefs;
    /**
     * These task fields hold the most recent task of each kind so that the start methods can ask
     * the task executor whether one is still active or executing before creating another.
     */
    @Nullable
    private static ThrowableSource fetchSkuDetailsTask;
    @Nullable
    private static ThrowableSource queryPurchasesTask;
    @Nullable
    private static ThrowableSource purchaseCheckTask;
    @Nullable
    private static ThrowableSource historyTask;
    @Nullable
    private static ThrowableSource initTask;
    /**
     * The shared billing client. setUpClient stores it; readers copy it under lock and then call
     * it outside the lock.
     */
    @Nullable
    private static BillingManager client;
    /**
     * Used by withScheduler; when it is null or shut down, scheduleQuery ends up storing no
     * future.
     */
    @Nullable
    private static TrackingScheduledExecutor scheduledExecutor;
    /**
     * Set by checkOverrideFiles when an override file exists. While true, isPremiumUserCheck and
     * isPremiumActive return false and the dispatch methods return without posting anything.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static volatile boolean ignorePurchasesFlag;
    /**
     * Forces premium on. checkOverrideFiles sets it only on debuggable builds and clears it again
     * when the ignore flag is set.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static volatile boolean activePurchasesFlag;
    /**
     * Gates showToast; showToastAsync does not check it.
     */
    static boolean showToasts = true;
    /**
     * Both keys are built lazily from their byte arrays by CollectionUtils.bytesToString and then
     * reused as the SharedPreferences keys for the two stored booleans.
     */
    private static String inAppPrefKey;
    private static String subscriptionPrefKey;
    /**
     * Source of the subscription preference key. Changing any byte changes the key, and a flag
     * stored under the old key would then no longer be read.
     */
    private static final byte[] SUBSCRIPTION_PREF_KEY_BYTES = {104, 97, 115, 95, 115, 117, 98, 115, 99, 114, 105, 112,
            116, 105, 111, 110};
    private static final byte[] IN_APP_PREF_KEY_BYTES = {104, 97, 115, 95, 105, 110, 95, 97, 112, 112, 95, 112, 117,
            114, 99, 104, 97, 115, 101};
    private static final Map<String, Long> purchaseTimes = new HashMap<>();
    /**
     * Insertion-ordered cache keyed by a() of purchases whose h() is true. It is guarded by its
     * own monitor, filled by addCachedPurchases, trimmed by retainCachedPurchases and read by
     * isPurchaseTokenKnown.
     */
    private static final Map<String, Purchase> purchasesByToken = new LinkedHashMap<>();
    /**
     * Insertion-ordered set with no duplicates; getTrackingEvent joins it with underscores. It has
     * no lock of its own.
     */
    private static final Set<String> trackedEvents = new LinkedHashSet<>();
    /**
     * Holds e() of purchases seen in account hold; cleared when an in-app purchase is recorded by
     * setInAppPurchasePref(true).
     */
    private static final Set<String> accountHoldTokens = new HashSet<>();
    /**
     * Class names of started activities that ask for the billing client. Two live instances of the
     * same class count once, and the client is torn down when the set is empty on an activity
     * destroy and hasActiveListeners is false.
     */
    private static final Set<String> activityClassNames = new HashSet<>();
    /**
     * Fragment tags from CollectionUtils.getFragmentTag for started fragments that ask for the
     * billing client; used by the fragment teardown check the same way activityClassNames is used
     * for activities.
     */
    private static final Set<String> fragmentTags = new HashSet<>();
    /**
     * User IDs added by addPremiumGrantedId; isPremiumGrantedUser checks the analytics user ID
     * against this set.
     */
    private static final Set<String> premiumGrantedIds = new HashSet<>();
    private static final Set<String> pendingTokens = Collections.synchronizedSet(new HashSet<>());
    /**
     * Receives ready, check-finished, verify, state-changed and updated callbacks. Guarded by its
     * own monitor and copied before each notification so callbacks run outside the lock.
     */
    private static final Set<PurchaseListener> stateListeners = new LinkedHashSet<>();
    /**
     * Listeners whose isListenAllChanges is true. They receive onPurchasesUpdated through
     * dispatchAlwaysUpdated, which has no duplicate filter, and the raw purchases-updated
     * callback.
     */
    private static final Set<PurchaseListener> allStateListeners = new LinkedHashSet<>();
    /**
     * WindowFocusFragment instances told about acknowledgement and verification progress; guarded
     * by their own monitor and copied before each notification.
     */
    private static final Set<WindowFocusFragment> acknowledgementListeners = new HashSet<>();
    private static final Set<WeakReference<View>> priceViews = new HashSet<>();
    /**
     * Guards reads of client and the counting loops in countValidPurchases and countValidProducts.
     */
    private static final Object lock = new Object();
    /**
     * When set, a CANCELED status no longer grants premium and removeDebugCanceled strips
     * purchases that are not auto-renewing.
     */
    private static final AtomicBoolean canceledFlag = new AtomicBoolean(false);
    private static final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean queryInProgress = new AtomicBoolean(false);
    private static final int[] SKU_TYPES = {1, 2, 4, 16, 8};
    private static volatile SkuInfo purchasesCache = SkuInfo.empty();
    private static volatile SkuInfo subscriptionCache = SkuInfo.empty();
    private static volatile SkuInfo skuCache = SkuInfo.empty();
    private static volatile SkuInfo tokenCache = SkuInfo.empty();
    private static volatile SkuInfo historyCache = SkuInfo.empty();
    /**
     * Last state sent by dispatchUpdated. Null lets the next update through; setUpClient seeds it
     * from the stored plan and dispatchSubscriptionStatus nulls it whenever it decides to
     * dispatch.
     */
    private static volatile SubscriptionStateSnapshot lastSnapshot = null;
    /**
     * Read by trackPurchaseResult in the older tracking mode, which removes it from the tracked
     * events after a non-clearing send.
     */
    static volatile String lastRedirectEvent = "";
    /**
     * SKU of the purchase in progress. trackPurchaseResult sends nothing while it is empty and
     * resets it to empty after sending.
     */
    static volatile String pendingSkuName = "";
    private static volatile String versionName = "";
    /**
     * When new tracking is enabled and this is non-empty, getTrackingEvent returns it instead of
     * the joined events; clearTrackingEvents empties it.
     */
    private static volatile String customTrackingEvent = "";
    private static volatile boolean dispatchedUpdate = false;
    private static volatile boolean dispatchedVerify = false;
    private static volatile boolean purchasesQueried = false;
    private static volatile boolean skuDetailsFetched = false;
    private static volatile boolean historyQueried = false;
    static volatile boolean verifyDialogShown = false;
    private static volatile boolean restoring = false;
    /**
     * True by default. It switches period math between counting in the largest whole unit and
     * normalising prices to a per-month figure; see getPricePerPeriodText.
     */
    private static volatile boolean detailedPeriods = true;
    private static volatile boolean queryScheduled = false;
    private static volatile boolean fetchScheduled = false;
    private static volatile boolean purchasesCheckFinished = false;
    /**
     * False from setUpClient until the startup task loads the stored plan; until then
     * ensureSubscriptionStatus only makes sure status is not null.
     */
    private static volatile boolean subscriptionLoaded = false;
    /**
     * The three dispatched flags suppress repeated OverlayAware callbacks for grace period,
     * account hold and pause; most status transitions and resetDispatchFlags set them back to
     * false.
     */
    private static boolean gracePeriodDispatched = false;
    private static boolean accountHoldDispatched = false;
    private static boolean pausedDispatched = false;
    private static boolean canceledWarningShown = false;
    /**
     * Elapsed-realtime stamp of the last throttled toast; the initial 0 lets the first toast
     * through.
     */
    private static volatile long lastToastTime = 0L;
    private static volatile long lastFetchTime = 0L;
    private static volatile long lastVerifyTime = 0L;
    /**
     * Elapsed-realtime stamp written by each query that passes the throttle; 0 means no query yet,
     * which always passes isEnoughTimePassed.
     */
    private static volatile long lastQueryTime = 0L;
    private static volatile long lastCheckTime = 0L;
    private static volatile int retryCount = 0;
    private static volatile boolean fetchFailed = false;
    private static volatile boolean queryFailed = false;
    private static volatile boolean verifyFailed = false;
    /**
     * Current status read by the public getters. It starts at the default plan and is replaced by
     * BGNBackupAgent's stored plan in the startup task.
     */
    private static SubscriptionStatus status = SubscriptionPlan.defaultPlan();
    /**
     * Value dispatchSubscriptionStatus compares a new status against. UNKNOWN or null makes the
     * next status count as a change; resetState and resetLastStatus set it back to UNKNOWN.
     */
    private static SubscriptionStatus lastStatus = SubscriptionPlan.UNKNOWN;
    private static PromoPlacement entryPoint = PromoPlacement.DRAWER;
    /**
     * Pending future from scheduleQuery. Each call cancels and replaces it, so at most one
     * scheduled query waits at a time.
     */
    private static ScheduledFuture<?> scheduledQuery = null;
    /**
     * Counts countAcknowledgement calls toward a total and goes back to 0 when the total is
     * reached.
     */
    private static final AtomicInteger acknowledgedCount = new AtomicInteger(0);
    private static final AtomicBoolean restoreRunning = new AtomicBoolean(false);
    private static final List<Purchase> pendingPurchases = new ArrayList<>();
    /**
     * Registered recursively on each AppCompatActivity's support FragmentManager, so nested
     * fragments are seen too; it tracks fragments the same way activityCallbacks tracks
     * activities.
     */
    private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        // Runs on destroyed, detached and view-destroyed events, so it can run up to three times
        // for one fragment; removing from the set and from the tracker is harmless to repeat.
        private void onFragmentGone(@NonNull Fragment fragment) {
            if (fragment instanceof PurchaseListener) {
                runLocked(stateListeners, set -> removeListener(fragment, set));
            }
            if (fragment instanceof ActivityHolder) {
                ForegroundActivityTracker.remove((ActivityHolder) fragment);
            }
            // Tears down only when this fragment asks for billing, no tracked fragment tags remain
            // and no listener or foreground state keeps the client wanted. resetState also puts
            // lastStatus back to UNKNOWN, so the status after a reconnect is treated as a change.
            if (shouldInitializeBillingClient(fragment) && fragmentTags.size() == 0 && !hasActiveListeners()) {
                disconnectClient();
                resetState();
                clearClientCache();
            }
        }

        // Skips fragments whose application context is not an Application; startInitTask itself
        // creates no second task while one is active or executing.
        private void initFrom(@NonNull Fragment fragment) {
            if (fragment.getContext() != null && fragment.getContext().getApplicationContext() instanceof Application) {
                startInitTask((Application) fragment.getContext().getApplicationContext());
            }
        }

        // A PurchaseListener fragment starts a forced query through triggerPurchaseQuery;
        // startQueryPurchasesTask skips it when a query task is already executing.
        @Override
        public void onFragmentCreated(@NonNull FragmentManager manager, @NonNull Fragment fragment,
                @Nullable Bundle bundle) {
            super.onFragmentCreated(manager, fragment, bundle);
            if (shouldInitializeBillingClient(fragment)) {
                initFrom(fragment);
            }
            setApplicationFromFragment(fragment);
            if (fragment instanceof PurchaseListener) {
                triggerPurchaseQuery();
            }
        }

        @Override
        public void onFragmentDestroyed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentDestroyed(manager, fragment);
            onFragmentGone(fragment);
        }

        @Override
        public void onFragmentDetached(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentDetached(manager, fragment);
            onFragmentGone(fragment);
        }

        @Override
        public void onFragmentPaused(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentPaused(manager, fragment);
            setApplicationFromFragment(fragment);
        }

        @Override
        public void onFragmentResumed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentResumed(manager, fragment);
            if (shouldInitializeBillingClient(fragment)) {
                initFrom(fragment);
            }
        }

        // Tags and initialises billing fragments first, then registers a PurchaseListener fragment
        // and hands it the current SKU details, if any are already known.
        @Override
        public void onFragmentStarted(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentStarted(manager, fragment);
            if (shouldInitializeBillingClient(fragment)) {
                fragmentTags.add(CollectionUtils.getFragmentTag(fragment));
                initFrom(fragment);
            }
            if (fragment instanceof ActivityHolder) {
                ForegroundActivityTracker.push((ActivityHolder) fragment);
            }
            if (fragment instanceof PurchaseListener) {
                runLocked(stateListeners, set -> addListener(fragment, set));
                dispatchPurchasesReady();
            }
        }

        @Override
        public void onFragmentStopped(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentStopped(manager, fragment);
            // During a configuration change the tag stays, so the recreated fragment does not
            // briefly leave the set empty and trigger a disconnect.
            if (!(fragment.getActivity() != null && fragment.getActivity().isChangingConfigurations())
                    && shouldInitializeBillingClient(fragment)) {
                fragmentTags.remove(CollectionUtils.getFragmentTag(fragment));
            }
            setApplicationFromFragment(fragment);
        }

        @Override
        public void onFragmentViewDestroyed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
            super.onFragmentViewDestroyed(manager, fragment);
            onFragmentGone(fragment);
        }

        private void addListener(Fragment fragment, Set<PurchaseListener> set) {
            set.add((PurchaseListener) fragment);
        }

        private void removeListener(Fragment fragment, Set<PurchaseListener> set) {
            set.remove((PurchaseListener) fragment);
        }
    };
    private static final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Registered on the Application by setUpClient. Activity creation starts the init task
            // for billing activities and hooks the fragment callbacks.
            if (shouldInitializeBillingClient(activity)) {
                startInitTask(activity.getApplication());
            }
            if (activity instanceof AppCompatActivity) {
                FragmentActivity fragmentActivity = (AppCompatActivity) activity;
                // Unregistering first keeps a repeated registration from adding the same callbacks
                // twice to this FragmentManager; true makes the callbacks recursive over child
                // fragments.
                fragmentActivity.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
                fragmentActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
            }
            setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Mirror of onActivityStarted: drops the listener, unhooks the fragment callbacks and
            // may tear the client down.
            if (activity instanceof PurchaseListener) {
                CollectionUtils.runSynchronized(stateListeners, set -> removeListener(activity, set));
            }
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
            }
            // Keeps the class name during a configuration change so a recreated activity does not
            // count as gone.
            if (!activity.isChangingConfigurations() && shouldInitializeBillingClient(activity)) {
                activityClassNames.remove(activity.getClass().getName());
            }
            // Same teardown rule as for fragments, but counted over activity class names.
            if (shouldInitializeBillingClient(activity) && activityClassNames.size() == 0 && !hasActiveListeners()) {
                disconnectClient();
                resetState();
                clearClientCache();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (shouldInitializeBillingClient(activity)) {
                startInitTask(activity.getApplication());
            }
            setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The class name is added before the init task starts, so the teardown checks see this
            // activity as present.
            if (shouldInitializeBillingClient(activity)) {
                activityClassNames.add(activity.getClass().getName());
                startInitTask(activity.getApplication());
            }
            if (activity instanceof ActivityHolder) {
                ForegroundActivityTracker.push((ActivityHolder) activity);
            }
            // A started PurchaseListener activity is registered, gets onPurchasesReady when SKU
            // details exist, and starts a forced purchase query at once.
            if (activity instanceof PurchaseListener) {
                runLocked(stateListeners, set -> addListener(activity, set));
                dispatchPurchasesReady();
                queryPurchasesNow();
            }
            setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removes the class name on a real stop; the destroy callback then decides on
            // teardown.
            if (!activity.isChangingConfigurations() && shouldInitializeBillingClient(activity)) {
                activityClassNames.remove(activity.getClass().getName());
            }
            setApplicationIfMissing(activity.getApplication());
        }

        private void removeListener(Activity activity, Set<PurchaseListener> set) {
            set.remove(activity);
        }

        private void addListener(Activity activity, Set<PurchaseListener> set) {
            set.add((PurchaseListener) activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            setApplicationIfMissing(activity.getApplication());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    };
    /**
     * localFormat renders prices for display in the device locale. usFormat is used only for
     * rounding because its output always uses a period as the decimal separator, which
     * Double.valueOf can parse; a locale writing "4,99" would not parse.
     */
    private static final DecimalFormat localFormat;
    private static final DecimalFormat usFormat;

    static {
        // The casts assume NumberFormat.getInstance returns a DecimalFormat and would throw
        // ClassCastException otherwise. The pattern "#.##" keeps at most two fraction digits and
        // drops trailing zeros, so 4.5 prints as "4.5" and 5.0 as "5".
        NumberFormat localInstance = NumberFormat.getInstance(Locale.getDefault());
        NumberFormat usInstance = NumberFormat.getInstance(Locale.US);
        localFormat = (DecimalFormat) localInstance;
        localFormat.applyPattern("#.##");
        usFormat = (DecimalFormat) usInstance;
        usFormat.applyPattern("#.##");
    }

    /**
     * Prefers BaseApplication's instance and falls back to currentApp; synchronized on the class,
     * the same monitor used by the two setters.
     */
    public static synchronized Application getCurrentApplication() {
        if (BaseApplication.getInstance() != null) {
            return BaseApplication.getInstance();
        }
        return currentApp;
    }

    /**
     * False for any object that does not implement BillingInitPolicy, null included.
     */
    private static boolean shouldInitializeBillingClient(Object object) {
        return object instanceof BillingInitPolicy && ((BillingInitPolicy) object).shouldInitializeBillingClient();
    }

    /**
     * Returns "" before the manager is ready; otherwise maps the client's flag for the SKU through
     * SkuFlags.getName.
     */
    static String getSkuTypeName(String sku) {
        if (!isManagerReady()) {
            return "";
        }
        return SkuFlags.getName(fromClient(purchaseClient -> readSkuTypeForName(sku, purchaseClient)));
    }

    /**
     * Only OverlayAware hosts get the callback, and none once accountHoldDispatched is set.
     */
    private static void dispatchAccountHold(Purchase purchase, ActivityHolder host) {
        if (!accountHoldDispatched && host instanceof OverlayAware) {
            ((OverlayAware) host).onAccountHold(purchase);
        }
    }

    /**
     * Throttle for queryPurchases: with a last query at 10000 ms elapsed time, the next unforced
     * query passes from 13000 ms on.
     */
    private static boolean isEnoughTimePassed() {
        return lastQueryTime == 0L || SystemClock.elapsedRealtime() >= lastQueryTime + 3000L;
    }

    private static String getInAppPrefKey() {
        if (inAppPrefKey == null) {
            inAppPrefKey = CollectionUtils.bytesToString(IN_APP_PREF_KEY_BYTES);
        }
        return inAppPrefKey;
    }

    /**
     * Loads the status first so status is never null here; the check compares by identity with the
     * ACCOUNT_HOLD constant.
     */
    public static boolean isAccountHold() {
        loadSubscriptionStatus();
        return status == SubscriptionPlan.ACCOUNT_HOLD;
    }

    private static void dispatchGracePeriod(Purchase purchase, ActivityHolder host) {
        if (!gracePeriodDispatched && host instanceof OverlayAware) {
            ((OverlayAware) host).onGracePeriod(purchase);
        }
    }

    /**
     * Posts the toast to the main thread through the task executor; with showToasts false nothing
     * is posted.
     */
    private static void showToast(Context context, CharSequence text) {
        if (showToasts) {
            getTaskExecutor().postToMainThread(() -> makeToast(context, text));
        }
    }

    /**
     * Trims the event and ignores empty input and the literal string "null". Adding an event
     * already in the set changes neither its position nor the joined result.
     */
    public static void addTrackingEvent(String event) {
        if (event != null) {
            event = event.trim();
        }
        if (!TextUtils.isEmpty(event)) {
            if (event.equals("null")) {
                if (CollectionUtils.isDebuggable()) {
                    Logger.error(BGNPURCHASES_TAG, "Not adding \"null\" event.", new Throwable());
                }
            } else {
                trackedEvents.add(event);
                if (CollectionUtils.isDebuggable()) {
                    Logger.debug(BGNPURCHASES_TAG, "Subscription tracking event after append of " + event + ": "
                            + getTrackingEvent());
                }
            }
        }
    }

    private static String getSubscriptionPrefKey() {
        if (subscriptionPrefKey == null) {
            subscriptionPrefKey = CollectionUtils.bytesToString(SUBSCRIPTION_PREF_KEY_BYTES);
        }
        return subscriptionPrefKey;
    }

    public static boolean isGracePeriod() {
        loadSubscriptionStatus();
        return status == SubscriptionPlan.GRACE_PERIOD;
    }

    private static void dispatchPaused(Purchase purchase, ActivityHolder host) {
        if (!pausedDispatched && host instanceof OverlayAware) {
            ((OverlayAware) host).onPaused(purchase);
        }
    }

    /**
     * Counts purchases whose first SKU the client reports as a subscription SKU; 0 before the
     * manager is ready or for a null list. withClientOr takes lock again inside the loop, which
     * works because Java monitors are reentrant.
     */
    public static int countValidPurchases(@Nullable List<Purchase> purchases) {
        boolean ready = isManagerReady();
        int count = 0;
        if (ready && purchases != null) {
            synchronized (lock) {
                for (Purchase purchase : purchases) {
                    if (withClientOr(purchaseClient -> readPurchaseValidForCount(purchase, purchaseClient), Boolean.FALSE)) {
                        count++;
                    }
                }
                return count;
            }
        }
        return 0;
    }

    /**
     * A null listener fails at once with a NullPointerException carrying this message.
     */
    public static void addAcknowledgementListener(@NonNull WindowFocusFragment listener) {
        Objects.requireNonNull(listener, "You cannot add a null acknowledgement listener.");
        synchronized (acknowledgementListeners) {
            acknowledgementListeners.add(listener);
        }
    }

    /**
     * True once any client has been stored, whatever that client's connection state.
     */
    private static boolean isClientInitialized() {
        synchronized (lock) {
            return client != null;
        }
    }

    /**
     * Allows at most one toast every 900000 ms, fifteen minutes. The stamp is taken when the toast
     * is posted, not when it is shown.
     */
    public static void showThrottledToast(Application application, String text) {
        if (canShowThrottledToast()) {
            getTaskExecutor().postToMainThread(() -> showToastFromThrottle(application, text));
            lastToastTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Takes a snapshot of the client's SKU details, adds the listener to the set matching its
     * isListenAllChanges, then calls onPurchasesReady on the calling thread when the client is
     * ready or details exist. When the client is ready but nothing was fetched, the list is empty.
     */
    public static void addStateListener(@NonNull PurchaseListener listener) {
        Objects.requireNonNull(listener, "You cannot add a null state listener.");
        Map<String, SkuDetails> skuDetails = withClientOr(purchaseClient -> readSkuDetailsMap(purchaseClient),
                new HashMap<>());
        List<SkuDetails> skuDetailsList = Collections.unmodifiableList(new ArrayList<>(skuDetails.values()));
        if (listener.isListenAllChanges()) {
            synchronized (allStateListeners) {
                allStateListeners.add(listener);
            }
            if (isClientReady() || !skuDetailsList.isEmpty()) {
                listener.onPurchasesReady(skuDetailsList);
            }
        } else {
            synchronized (stateListeners) {
                stateListeners.add(listener);
            }
            if (isClientReady() || !skuDetailsList.isEmpty()) {
                listener.onPurchasesReady(skuDetailsList);
            }
        }
    }

    public static boolean isPaused() {
        loadSubscriptionStatus();
        return status == SubscriptionPlan.PAUSED;
    }

    /**
     * Returns null when there is no executor or it is shut down, so callers must handle a null
     * result.
     */
    private static <T> T withScheduler(CollectionUtils.Mapper<TrackingScheduledExecutor, T> mapper) {
        TrackingScheduledExecutor holder = scheduledExecutor;
        if (holder != null && !holder.isShutdown()) {
            return mapper.apply(scheduledExecutor);
        }
        return null;
    }

    /**
     * With events "home" then "paywall" added, the result is "home_paywall"; with no events it is
     * an empty string.
     */
    public static String getTrackingEvent() {
        if (BGNAnalytics.isNewTrackingEnabled() && !TextUtils.isEmpty(customTrackingEvent)) {
            return customTrackingEvent;
        }
        return TextUtils.join("_", trackedEvents);
    }

    /**
     * Only purchases whose h() is true are cached; a later purchase with the same a() replaces the
     * earlier entry.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void addCachedPurchases(List<Purchase>... purchaseLists) {
        synchronized (purchasesByToken) {
            for (List<Purchase> purchases : purchaseLists) {
                for (Purchase purchase : purchases) {
                    if (purchase.h()) {
                        purchasesByToken.put(purchase.a(), purchase);
                    }
                }
            }
        }
    }

    /**
     * A CANCELED status keeps premium unless canceledFlag is set; any other status answers through
     * its own isPremium.
     */
    public static boolean isPremiumSubscription() {
        loadSubscriptionStatus();
        if (status == SubscriptionPlan.CANCELED) {
            return !canceledFlag.get();
        }
        return status.isPremium();
    }

    /**
     * Resets lastStatus so the queried status is dispatched even if it did not change. A delay
     * above 1000 ms forces the query, so the 3000 ms retry that scheduleQuery sets up after a
     * throttled call passes the same throttle.
     */
    private static void queryPurchasesDelayed(Application application, long delay, PurchaseListener listener) {
        resetLastStatus();
        queryPurchases(application, delay > 1000L, true, listener);
    }

    /**
     * Returns false only when throttled: an unforced call within 3000 ms of the last query
     * schedules a retry instead. Otherwise it registers the listeners, stamps lastQueryTime, and
     * either reinitialises a client that is not fully ready or starts the query at once. async is
     * only logged.
     */
    public static boolean queryPurchases(Application application, boolean force, boolean async,
            @Nullable PurchaseListener listener) {
        if (!isEnoughTimePassed() && !force) {
            Logger.warn(BGNPURCHASES_TAG,
                    "Skipping query purchases trigger. Elapsed time is not enough. Scheduling it instead.");
            scheduleQuery(application, 3000L, listener);
            return false;
        }
        Logger.trace(BGNPURCHASES_TAG, "Triggering query purchases...",
                CollectionUtils.isDebuggable() ? new Throwable() : null);
        // One-shot helper: once the check finishes it removes the caller's listener and itself,
        // and disconnects when no billing activity is started and hasActiveListeners is false.
        PurchaseListener internalListener = new PurchaseListener() {
            @Override
            public void onPurchasesCheckFinished() {
                if (listener != null) {
                    removeStateListener(listener);
                }
                removeStateListener(this);
                // Unlike the lifecycle teardown, this path does not clear the client cache.
                if (activityClassNames.size() == 0 && !hasActiveListeners()) {
                    disconnectClient();
                    resetState();
                }
            }

            @Override
            public void onPurchasesReady(List<SkuDetails> skuDetails) {}

            @Override
            public void onPurchasesUpdated() {}
        };
        if (listener != null) {
            addStateListener(listener);
        }
        addStateListener(internalListener);
        lastQueryTime = SystemClock.elapsedRealtime();
        // setUpClient(true) reruns client set-up and the startup task, which reconnects through
        // startInitTask, instead of querying a client that is not fully ready.
        if (!isClientAllReady()) {
            Logger.debug(BGNPURCHASES_TAG,
                    "Re-initializing the client, the client is not all ready. State dump: isClientReady(): "
                    + withClientOr(purchaseClient -> readReadyForLog(purchaseClient), Boolean.FALSE)
                    + "hasNecessaryInformation(): "
                    + withClientOr(purchaseClient -> readNecessaryInformation(purchaseClient), Boolean.FALSE));
            initializeClient(application);
        } else {
            Logger.debug(BGNPURCHASES_TAG, "Query purchases triggered. async: " + async);
            queryPurchasesNow();
        }
        return true;
    }

    /**
     * With details present, or details missing while the manager is ready, the buy task is queued
     * through enqueueSkuDetails. When details are missing and the manager is not ready, it only
     * reinitialises a failed client for an attached host and returns without queuing.
     */
    private static void openBuyScreen(OverlayAware host, int skuType) {
        SkuDetails skuDetails = fromClient(purchaseClient -> readSkuDetailsByType(skuType, purchaseClient));
        BuyProductTask task = new BuyProductTask(3, skuType, host);
        if (skuDetails == null) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Sku details is null while trying to open buy screen. Adding to pending queue.");
            if (!isManagerReady()) {
                if (isClientFailed() && host.isAttached()) {
                    initializeClient(host.getActivity().getApplication());
                }
                return;
            }
        } else {
            Logger.debug(BGNPURCHASES_TAG, "Opening dialog for subscription ID: " + skuDetails.getSku());
        }
        getTaskExecutor().enqueueSkuDetails(true, task);
    }

    /**
     * getPurchaseState() 2 is PurchaseState.PENDING in the Play Billing library. The list must be
     * mutable because matches are removed through the iterator.
     */
    public static boolean removePendingPurchases(@NonNull List<Purchase> purchases) {
        Iterator<Purchase> purchaseIterator = purchases.iterator();
        boolean removedAny = false;
        while (purchaseIterator.hasNext()) {
            if (purchaseIterator.next().getPurchaseState() == 2) {
                removedAny = true;
                purchaseIterator.remove();
            }
        }
        return removedAny;
    }

    /**
     * Reads the first SKU, so getSkus() must be non-empty. Returns false for an empty SKU;
     * otherwise the result is the client's subscription-SKU check.
     */
    public static boolean isValidPurchase(@NonNull Purchase purchase) {
        if (purchase == null) {
            return false;
        }
        if (TextUtils.isEmpty(purchase.getSkus().get(0))) {
            return false;
        }
        return fromClient(purchaseClient -> readPurchaseValid(purchase, purchaseClient));
    }

    /**
     * Returns 1 before the manager is ready. For "P3M": getPeriodDays gives 90 and
     * getPeriodCountFromDays turns that into 3.
     */
    public static int getPeriodCount(String period) {
        if (!isManagerReady()) {
            return 1;
        }
        return getPeriodCountFromDays(getPeriodDays(period));
    }

    /**
     * Counts in the largest unit with a nonzero quotient. With detailed periods, 365 days gives 1
     * year, 90 gives 3 months, 14 gives 2 weeks and 3 gives 3 days. Without them years and weeks
     * stay 0, so 365 days gives 12 months and 14 days gives 14.
     */
    private static int getPeriodCountFromDays(int days) {
        if (!isManagerReady()) {
            return 1;
        }
        int months = days / 30;
        boolean detailed = detailedPeriods;
        int weeks = 0;
        int years;
        if (detailed) {
            years = days / 360;
        } else {
            years = 0;
        }
        if (detailedPeriods) {
            weeks = days / 7;
        }
        if (years > 0) {
            return years;
        }
        if (months > 0) {
            return months;
        }
        if (weeks > 0) {
            return weeks;
        }
        return days;
    }

    /**
     * False when the tracker has no foreground host.
     */
    public static boolean hasVerifyDialog() {
        return CollectionUtils.mapIfNonNull(ForegroundActivityTracker.getForegroundActivity(500L), Boolean.FALSE, PurchaseManager::hasVerifyDialogIn);
    }

    /**
     * Copies under the lock and prunes dead hosts so callbacks run outside the lock and can add or
     * remove listeners.
     */
    private static Set<WindowFocusFragment> copyAcknowledgementListeners() {
        synchronized (acknowledgementListeners) {
            return pruneDeadListeners(new HashSet<>(acknowledgementListeners));
        }
    }

    /**
     * An attached host below STARTED counts as having no dialog. getFragments() lists only
     * fragments added directly to this manager, so a verify dialog nested in a child fragment is
     * not found.
     */
    public static boolean hasVerifyDialogIn(@NonNull ActivityHolder host) {
        if (host.isAttached() && !host.getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return false;
        }
        return CollectionUtils.containsInstance(host.getActivity().getSupportFragmentManager().getFragments(),
                BGNVerifyDialog.class);
    }

    /**
     * A null context gives a new InMemoryPrefs each time, which is not cached; the first non-null
     * context fixes the cached default preferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        SharedPreferences preferences = prefs;
        if (preferences != null) {
            return preferences;
        }
        if (context == null) {
            return new InMemoryPrefs();
        }
        return prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Keeps only the most recent purchase in the list. */
    public static void keepLatestPurchase(List<Purchase> purchases) {
        // Sorts ascending by purchase time and clears all but the last. Times 5, 1 and 3 become 1,
        // 3, 5, and only the purchase with time 5 stays. The caller's list is changed and must be
        // mutable.
        if (purchases.size() < 2) {
            return;
        }
        Collections.sort(purchases, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase purchase, Purchase other) {
                return Long.compare(purchase.getPurchaseTime(), other.getPurchaseTime());
            }
        });
        purchases.subList(0, purchases.size() - 1).clear();
    }

    /**
     * Copies client under lock and calls the mapper outside it, so a slow client call does not
     * hold the lock. A missing client or a null result both give defaultValue.
     */
    static <Result> Result withClientOr(CollectionUtils.Mapper<BillingManager, Result> mapper, Result defaultValue) {
        BillingManager purchaseClient;
        synchronized (lock) {
            purchaseClient = client;
        }
        if (purchaseClient == null) {
            return defaultValue;
        }
        Result result = mapper.apply(purchaseClient);
        if (result != null) {
            return result;
        }
        return defaultValue;
    }

    /**
     * Chooses singular or plural by whole years, then months, then days. 365 days gives
     * period_year, 30 gives period_month, 90 gives period_months, 5 gives period_days, and 0 or
     * less falls back to period_month. Returns -1 before the manager is ready.
     */
    @StringRes
    private static int getPeriodTextRes(int days, boolean alternative) {
        if (!isManagerReady()) {
            return -1;
        }
        int years = days / 360;
        int months = days / 30;
        if (years >= 1) {
            if (alternative) {
                return R.string.period_year_alt;
            }
            return R.string.period_year;
        }
        if (months >= 1) {
            if (months == 1) {
                if (alternative) {
                    return R.string.period_month_alt;
                }
                return R.string.period_month;
            }
            if (alternative) {
                return R.string.period_months_alt;
            }
            return R.string.period_months;
        }
        if (days >= 1) {
            if (days == 1) {
                if (alternative) {
                    return R.string.period_day_alt;
                }
                return R.string.period_day;
            }
            if (alternative) {
                return R.string.period_days_alt;
            }
            return R.string.period_days;
        }
        if (alternative) {
            return R.string.period_month_alt;
        }
        return R.string.period_month;
    }

    /**
     * Checks marker files in the app's files directory. The ignore file wins over the activate
     * file, and the activate file counts only on debuggable builds. A toast reports either
     * override.
     */
    private static void checkOverrideFiles(Context context) {
        File filesDirectory = context.getFilesDir();
        if (filesDirectory != null) {
            ignorePurchasesFlag = new File(filesDirectory, "ignorepurchases").exists();
            activePurchasesFlag = CollectionUtils.isDebuggable()
                    && new File(filesDirectory, "activatepurchasesforbgnapps").exists();

            if (ignorePurchasesFlag) {
                activePurchasesFlag = false;
                Logger.debug(BGNPURCHASES_TAG, "Found ignore purchases file, disabling active purchases.");
                showToast(context, "Ignore purchases file detected, premium features are disabled");
            } else if (activePurchasesFlag) {
                Logger.debug(BGNPURCHASES_TAG, "Found purchases file, force enabling premium features.");
                showToast(context, "Purchases file detected, premium features are force enabled.");
            } else {
                Logger.debug(BGNPURCHASES_TAG, "Ignore purchases file not found.");
            }
        }
    }

    /** Clears the client cache now and once more when the host comes back. */
    public static void clearCacheOnReturn(LifecycleHost host) {
        // Does nothing when the status has no purchase. The listener clears the cache once more on
        // the next resume and then removes itself, so it fires once.
        loadSubscriptionStatus();
        if (status.getPurchase() != null) {
            clearClientCache();
            host.addLifecycleCallbacks(new LifecycleListener() {
                @Override
                public void onResume(@NonNull LifecycleHost lifecycleHost) {
                    clearClientCache();
                    host.removeLifecycleCallbacks(this);
                }
            });
        }
    }

    /**
     * Same copy-then-prune pattern as copyAcknowledgementListeners, keeping registration order.
     */
    private static Set<PurchaseListener> copyStateListeners() {
        synchronized (stateListeners) {
            return pruneDeadListeners(new LinkedHashSet<>(stateListeners));
        }
    }

    /**
     * Main state machine. It records the new status, updates the stored flags for that status,
     * sends OverlayAware host callbacks, saves the plan to BGNBackupAgent and, when warranted,
     * posts onPurchaseStateChanged. Flag changes are skipped while a verify dialog is shown.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void dispatchSubscriptionStatus(SubscriptionStatus newStatus) {
        boolean hasAllStateListeners = allStateListeners.size() > 0;
        // Whether an unknown state may dispatch premium changes.
        boolean dispatchUnknown = true;
        SubscriptionStatus previousStatus = lastStatus;
        boolean shouldDispatch;
        // Dispatch is skipped only when the status is unchanged, the stored entitlement and
        // premium flags already match it, neither status forces dispatch, there are no all-change
        // listeners, and the application is not a PremiumHost that is active or premium.
        if (previousStatus == newStatus && newStatus.isEntitled() == isSubscribed()
                && newStatus.isPremium() == isPremiumUserCheck() && !newStatus.isForceDispatch()) {
            SubscriptionStatus currentLastStatus = lastStatus;
            if ((currentLastStatus == null || !currentLastStatus.isForceDispatch()) && !hasAllStateListeners
                    && (!(getCurrentApplication() instanceof PremiumHost)
                    || !((PremiumHost) getCurrentApplication()).isActive()
                    && !((PremiumHost) getCurrentApplication()).isPremium())) {
                shouldDispatch = false;
            } else {
                shouldDispatch = true;
            }
        } else {
            shouldDispatch = true;
        }
        // isDifferent is false only for the same status without force dispatch; it is passed as
        // the force argument so an unchanged status updates the flags only when they disagree.
        boolean isDifferent;
        if (lastStatus == newStatus && !newStatus.isForceDispatch()) {
            isDifferent = false;
        } else {
            isDifferent = true;
        }
        if (CollectionUtils.isDebuggable()) {
            Logger.info(BGNPURCHASES_TAG,
                    String.format("manageSubscriptionStatus called with status: %1$s, oldStatus: %2$s should dispatch: %3$s, isDifferent: %4$s",
                    newStatus, lastStatus, Boolean.valueOf(shouldDispatch), Boolean.valueOf(isDifferent)), new Throwable());
        }
        // Clearing the snapshot lets the next dispatchUpdated through even if its snapshot equals
        // the last one.
        if (shouldDispatch) {
            lastSnapshot = null;
        }
        status = newStatus;
        lastStatus = newStatus;
        Purchase purchase = newStatus.getPurchase();
        // Account hold removes the subscription flag and records e() of the purchase; without a
        // purchase nothing but the status fields changes.
        if (SubscriptionPlan.ACCOUNT_HOLD.equals(newStatus)) {
            if (purchase != null) {
                accountHoldTokens.add(purchase.e());
                if (!hasVerifyDialog() && shouldDispatch) {
                    clearSubscription(isDifferent);
                }
                if (shouldDispatch && !accountHoldDispatched) {
                    ForegroundActivityTracker.forEachHost(false, host -> dispatchAccountHold(purchase, host));
                }
            }
        } else if (SubscriptionPlan.GRACE_PERIOD.equals(newStatus)) {
            // Grace period keeps the subscription flag set while notifying the hosts.
            if (!gracePeriodDispatched) {
                ForegroundActivityTracker.forEachHost(false, host -> dispatchGracePeriod(purchase, host));
            }
            if (!hasVerifyDialog() && shouldDispatch) {
                markSubscribed(isDifferent);
            }
        } else if (SubscriptionPlan.IN_APP_PURCHASE.equals(newStatus)) {
            // An in-app purchase resets the three host-callback flags and sets the in-app flag.
            gracePeriodDispatched = false;
            pausedDispatched = false;
            accountHoldDispatched = false;
            if (!hasVerifyDialog() && shouldDispatch) {
                markInAppPurchased(isDifferent);
            }
        } else if (!SubscriptionPlan.SUBSCRIBED.equals(newStatus) && !SubscriptionPlan.FREE_TRIAL.equals(newStatus)
                && !SubscriptionPlan.FREE_TRIAL_PAUSE_INITIATED.equals(newStatus)
                && !SubscriptionPlan.SUBSCRIBED_PAUSE_INITIATED.equals(newStatus)) {
            if (SubscriptionPlan.CANCELED.equals(newStatus)) {
                gracePeriodDispatched = false;
                pausedDispatched = false;
                accountHoldDispatched = false;
                if (!hasVerifyDialog()) {
                    // With canceledFlag set, the stored status becomes NO_SUBSCRIPTIONS with the
                    // same purchase and the subscription flag is cleared; otherwise a canceled
                    // subscription still counts as subscribed.
                    if (canceledFlag.get()) {
                        status = SubscriptionPlan.NO_SUBSCRIPTIONS.withPurchase(purchase);
                        clearSubscription(isDifferent);
                    } else if (shouldDispatch) {
                        markSubscribed(isDifferent);
                    }
                }
            } else if (SubscriptionPlan.PAUSED.equals(newStatus)) {
                // A paused subscription notifies the hosts and then removes the subscription flag.
                if (shouldDispatch && !pausedDispatched) {
                    ForegroundActivityTracker.forEachHost(false, host -> dispatchPaused(purchase, host));
                }
                if (!hasVerifyDialog() && shouldDispatch) {
                    clearSubscription(isDifferent);
                }
            } else if (!SubscriptionPlan.EXPIRED.equals(newStatus) && !SubscriptionPlan.REVOKED.equals(newStatus)
                    && !SubscriptionPlan.CANCELED_SYSTEM.equals(newStatus)) {
                // NO_SUBSCRIPTIONS clears saved subscriptions in BGNBackupAgent. An active
                // PremiumHost with a purchase store supplies its own status; otherwise both flags
                // are written false and both updates are dispatched.
                if (SubscriptionPlan.NO_SUBSCRIPTIONS.equals(newStatus)) {
                    gracePeriodDispatched = false;
                    pausedDispatched = false;
                    accountHoldDispatched = false;
                    BGNBackupAgent.clearSubscriptions();
                    if (!hasVerifyDialog() && shouldDispatch) {
                        if (getCurrentApplication() instanceof PremiumHost) {
                            PremiumHost subscriptionAware = (PremiumHost) getCurrentApplication();
                            if (subscriptionAware.isActive() && subscriptionAware.getPurchaseStore() != null) {
                                status = subscriptionAware.getPurchaseStore();
                                lastStatus = subscriptionAware.getPurchaseStore();
                                newStatus = subscriptionAware.getPurchaseStore();
                                if (subscriptionAware.isPremium()) {
                                    markSubscribedIfNeeded();
                                } else {
                                    clearSubscriptionIfNeeded();
                                }
                            } else {
                                setSubscriptionPref(false);
                                clearSubscription(isDifferent);
                                setInAppPurchasePref(false);
                                clearInAppPurchase(isDifferent);
                            }
                        } else {
                            setSubscriptionPref(false);
                            clearSubscription(isDifferent);
                            setInAppPurchasePref(false);
                            clearInAppPurchase(isDifferent);
                        }
                    }
                } else {
                    // Any status not named in this method ends here. With a connected client the
                    // client's cached purchases decide premium; a failed client means no premium;
                    // otherwise the current unlocked state is kept and dispatch is suppressed.
                    boolean hasPremium;
                    if (isClientConnected()) {
                        hasPremium = withClientOr(purchaseClient -> readPremiumCached(purchaseClient), Boolean.FALSE);
                        // Without network or without a purchase, the client's answer is not
                        // trusted enough to change the flags.
                        if (!DeviceChecks.isNetworkAvailable(getCurrentApplication()) || newStatus.getPurchase() == null) {
                            dispatchUnknown = false;
                        }
                    } else if (isClientFailed()) {
                        hasPremium = false;
                    } else {
                        hasPremium = isPremiumUnlocked();
                        dispatchUnknown = false;
                    }
                    gracePeriodDispatched = false;
                    pausedDispatched = false;
                    accountHoldDispatched = false;
                    if (getCurrentApplication() instanceof PremiumHost) {
                        PremiumHost subscriptionAware = (PremiumHost) getCurrentApplication();
                        // An active PremiumHost application overrides the computed status
                        // with its own. Whether premium is granted then follows the application's
                        // decision.
                        if (subscriptionAware.isActive() && subscriptionAware.getPurchaseStore() != null) {
                            status = subscriptionAware.getPurchaseStore();
                            lastStatus = subscriptionAware.getPurchaseStore();
                            newStatus = subscriptionAware.getPurchaseStore();
                            if (subscriptionAware.isPremium()) {
                                markSubscribedIfNeeded();
                            } else {
                                clearSubscriptionIfNeeded();
                            }
                        } else {
                            if (CollectionUtils.isDebuggable()) {
                                Logger.trace(BGNPURCHASES_TAG, "Unknown subscription state detected.", new Throwable());
                            }
                            // With no PremiumHost status to use, status becomes UNKNOWN_FREE or
                            // UNKNOWN_PREMIUM while lastStatus stays UNKNOWN, so the next real
                            // status is always treated as a change.
                            if (isClientFailed()) {
                                Logger.debug(BGNPURCHASES_TAG,
                                        "Billing client is failed to initialize and free premium is not detected. Removing premium features.");
                                status = SubscriptionPlan.UNKNOWN_FREE.withPurchase(null);
                                lastStatus = SubscriptionPlan.UNKNOWN;
                                clearSubscription(isDifferent);
                                clearInAppPurchase(isDifferent);
                            } else if (hasPremium) {
                                status = SubscriptionPlan.UNKNOWN_PREMIUM.withPurchase(null);
                                lastStatus = SubscriptionPlan.UNKNOWN;
                                if (dispatchUnknown) {
                                    markSubscribed(false);
                                }
                            } else {
                                status = SubscriptionPlan.UNKNOWN_FREE.withPurchase(null);
                                lastStatus = SubscriptionPlan.UNKNOWN;
                                if (dispatchUnknown) {
                                    clearSubscription(false);
                                }
                            }
                        }
                    } else if (CollectionUtils.isDebuggable()) {
                        Logger.trace(BGNPURCHASES_TAG, "Unknown subscription state detected.", new Throwable());
                    }
                }
            } else {
                // Expired, revoked and system-canceled statuses remove this purchase from the
                // backup and force the subscription flag off.
                gracePeriodDispatched = false;
                pausedDispatched = false;
                accountHoldDispatched = false;
                BGNBackupAgent.removeSubscriptions(Collections.singletonList(purchase));
                if (!hasVerifyDialog() && shouldDispatch) {
                    clearSubscription(true);
                }
            }
        } else {
            // Subscribed, free-trial and pause-initiated statuses reset the host-callback flags
            // and force the subscription flag on.
            gracePeriodDispatched = false;
            pausedDispatched = false;
            accountHoldDispatched = false;
            if (!hasVerifyDialog() && shouldDispatch) {
                markSubscribed(true);
            }
        }
        // Only SubscriptionPlan values are saved, so a custom status supplied by a PremiumHost is
        // not written to the backup.
        if (newStatus instanceof SubscriptionPlan) {
            BGNBackupAgent.setCurrentPlan((SubscriptionPlan) newStatus);
        }
        // previousStatus was captured before any reassignment, so listeners see the old status
        // even when the PremiumHost replaced the new one.
        if (shouldDispatch) {
            dispatchStateChanged(previousStatus, newStatus);
        }
    }

    /**
     * Builds the subscription management page address with the purchase's first SKU and the
     * package name when a purchase exists, otherwise the plain management page.
     */
    public static String getManageSubscriptionUrl(Context context) {
        loadSubscriptionStatus();
        Purchase purchase = status.getPurchase();
        if (purchase != null) {
            return String.format("https://play.google.com/store/account/subscriptions?sku=%1$s&package=%2$s",
                    purchase.getSkus().get(0), context.getPackageName());
        }
        return "https://play.google.com/store/account/subscriptions";
    }

    /**
     * Goes to all-change listeners only; stateListeners get onPurchasesUpdated through
     * notifyStateListenersUpdated.
     */
    private static void notifyAllStateListenersUpdated() {
        for (PurchaseListener listener : copyDispatchListeners()) {
            listener.onPurchasesUpdated();
        }
    }

    /**
     * Returns false for a dead host or when the page cannot be opened; on success the cache is
     * cleared now and again when the host resumes.
     */
    public static boolean openManageSubscriptions(LifecycleHost<?> host, boolean openExternally) {
        if (!host.isAlive()) {
            return false;
        }
        if (CollectionUtils.openUrl(host.asContext(), getManageSubscriptionUrl(host.asContext()), openExternally)) {
            clearCacheOnReturn(host);
            return true;
        }
        return false;
    }

    public static void clearTrackingEvents() {
        trackedEvents.clear();
        customTrackingEvent = "";
    }

    /**
     * Reposts the singleton PurchaseMessageRunnable with the delay from getExpiryTime, removing
     * any earlier post first so only one stays queued. When the status is not entitled, has no
     * purchase, no cached response or no delay, the callback is removed instead.
     */
    public static void scheduleSubscriptionMessage(BaseActivity activity) {
        if (activity != null && !activity.isDestroyed() && activity.shouldInitializeBillingClient()) {
            SubscriptionStatus currentStatus = getSubscriptionStatus();
            if (currentStatus.isEntitled()) {
                if (currentStatus.getPurchase() != null) {
                    SubscriptionPurchase purchaseResponse = getPurchaseResponse(currentStatus.getPurchase());
                    if (purchaseResponse != null) {
                        Long delay = currentStatus.getExpiryTime(purchaseResponse, true);
                        if (delay != null) {
                            PurchaseMessageRunnable messageCallback = PurchaseMessageRunnable.getInstance(activity.getApplication());
                            activity.removeMainThreadCallbacks(messageCallback);
                            activity.postOnMainThreadDelayed(messageCallback, delay);
                            Logger.debug(BGNPURCHASES_TAG,
                                    String.format("Posted message with delay %1$s for activity: %2$s",
                                    TimeFormatter.formatDuration(delay), activity.getClass().getSimpleName()));
                            return;
                        }
                        Logger.debug(BGNPURCHASES_TAG,
                                String.format("Post message callback: The current status %s has no delay to be posted with. Removing current callback.",
                                currentStatus));
                    } else {
                        Logger.debug(BGNPURCHASES_TAG,
                                String.format("Post message callback: The current status %s has no related cached purchase response. Removing current callback.",
                                currentStatus));
                    }
                } else {
                    Logger.debug(BGNPURCHASES_TAG,
                            String.format("Post message callback: The current status %s has null related purchase. Removing current callback.",
                            currentStatus));
                }
            } else {
                Logger.debug(BGNPURCHASES_TAG,
                        String.format("Post message callback: The current status %s is not an active subscription. Removing current callback.",
                        currentStatus));
            }
            activity.removeMainThreadCallbacks(PurchaseMessageRunnable.getInstance(activity.getApplication()));
        }
    }

    /**
     * Writes false and sends a deduplicated update only when forced or the flag is set; the
     * always-update goes out in every case. The value passed on is the current subscription flag.
     */
    static void clearInAppPurchase(boolean force) {
        if (force || isInAppPurchased()) {
            setInAppPurchasePref(false);
            dispatchUpdated(false, isSubscribed());
        }
        dispatchAlwaysUpdated(false, isSubscribed());
    }

    /**
     * The format arguments depend on the resource: single-unit resources take none, plural ones
     * take the count. Without details or with an empty e(), it falls back to the month label.
     */
    public static String getPeriodText(Context context, SkuDetails skuDetails, boolean alternative) {
        if (!isManagerReady()) {
            return "";
        }
        if (skuDetails != null && !TextUtils.isEmpty(skuDetails.e())) {
            String period = skuDetails.e();
            int count = getPeriodCount(period);
            int textRes = getPeriodTextRes(getPeriodDays(period), alternative);
            if (textRes != R.string.period_months && textRes != R.string.period_months_alt
                    && textRes != R.string.period_days && textRes != R.string.period_days_alt
                    && textRes != R.string.period_years && textRes != R.string.period_years_alt
                    && textRes != R.string.period_weeks && textRes != R.string.period_weeks_alt) {
                return context.getString(textRes);
            }
            return context.getString(textRes, Integer.valueOf(count));
        }
        return context.getString(R.string.period_month_alt);
    }

    private static void notifyNewPurchaseDetected() {
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onNewPurchaseDetected();
        }
    }

    /**
     * Skips when the previous task is still active. onStart runs the executor's manager queue, and
     * execute asks the client for purchase history with the task itself as the callback.
     */
    static void startPurchaseCheckTask(Application application) {
        if (getTaskExecutor().isTaskActive(purchaseCheckTask)) {
            return;
        }
        purchaseCheckTask = new ThrowableSource(4, true) {
            private void runWith(BillingManager purchaseClient) {
                purchaseClient.queryPurchaseHistory(this);
            }

            @Override
            public void execute() {
                runWithClient(purchaseClient -> runWith(purchaseClient));
            }

            @Override
            protected void onStart() {
                getTaskExecutor().executeManagerQueue();
            }
        };
        getTaskExecutor().enqueueManagerTask(false, purchaseCheckTask);
    }

    /**
     * Same as clearSubscription(false).
     */
    static void clearSubscriptionIfNeeded() {
        if (isSubscribed()) {
            setSubscriptionPref(false);
            dispatchUpdated(false, isInAppPurchased());
        }
        dispatchAlwaysUpdated(false, isInAppPurchased());
    }

    public static SubscriptionStatus getSubscriptionStatus() {
        loadSubscriptionStatus();
        return status;
    }

    /**
     * Runs on the main thread, posted by dispatchPurchasesCheckFinished.
     */
    private static void notifyPurchasesCheckFinished() {
        for (PurchaseListener listener : copyStateListeners()) {
            listener.onPurchasesCheckFinished();
        }
    }

    /**
     * Same pattern as clearInAppPurchase, with the in-app flag passed as the value.
     */
    static void clearSubscription(boolean force) {
        if (force || isSubscribed()) {
            setSubscriptionPref(false);
            dispatchUpdated(false, isInAppPurchased());
        }
        dispatchAlwaysUpdated(false, isInAppPurchased());
    }

    static void notifyAllAcknowledgementsFinished() {
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onAllAcknowledgementsFinished();
        }
    }

    /**
     * Passes e() as the period, c() as the currency and b() as the micro price. Without usable
     * details it shows a fixed fallback price string; upperCase uses the default locale.
     */
    public static String getPriceText(Context context, SkuDetails skuDetails, boolean upperCase) {
        if (!isManagerReady()) {
            return "";
        }
        String text;
        if (skuDetails != null && !TextUtils.isEmpty(skuDetails.e())) {
            text = getPricePerPeriod(context, skuDetails.c(), skuDetails.e(), skuDetails.b());
        } else {
            text = context.getString(R.string.price_per_month, "\u20ba56.99");
        }
        return upperCase ? text.toUpperCase() : text;
    }

    /**
     * Fast-query mode forces every query. A forced, non-replacing request is dropped while a query
     * task is executing; otherwise a new task replaces the stored one and is queued.
     */
    static void startQueryPurchasesTask(boolean force, boolean replace) {
        if (!isManagerReady()) {
            return;
        }
        if (CollectionUtils.isFastQueryEnabled()) {
            force = true;
        }
        if (force && !replace && getTaskExecutor().isTaskExecuting(queryPurchasesTask)) {
            return;
        }
        queryPurchasesTask = new ThrowableSource(1, true) {
            private void runWith(BillingManager purchaseClient) {
                purchaseClient.queryPurchases(this);
            }

            @Override
            public void execute() {
                runWithClient(purchaseClient -> runWith(purchaseClient));
            }
        };
        getTaskExecutor().enqueueManager(false, force, queryPurchasesTask);
    }

    /**
     * Unlike dispatchUpdated, there is no snapshot check, so each call posts a notification;
     * forced and value are only logged.
     */
    static void dispatchAlwaysUpdated(boolean forced, boolean value) {
        if (!isManagerReady()) {
            return;
        }
        if (ignorePurchasesFlag) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }
        if (CollectionUtils.isDebuggable()) {
            Logger.trace(BGNPURCHASES_TAG, "Dispatching always purchases updated with value: " + value,
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
        }
        getTaskExecutor().postToMainThread(() -> dispatchAllUpdatedNow());
    }

    /**
     * Same as countValidPurchases but counts first SKUs that the client reports as in-app SKUs.
     */
    public static int countValidProducts(@Nullable List<Purchase> purchases) {
        boolean ready = isManagerReady();
        int count = 0;
        if (ready && purchases != null) {
            synchronized (lock) {
                for (Purchase purchase : purchases) {
                    if (withClientOr(purchaseClient -> readProductValid(purchase, purchaseClient), Boolean.FALSE)) {
                        count++;
                    }
                }
                return count;
            }
        }
        return 0;
    }

    private static void notifyVerifyCallback(boolean succeeded) {
        for (PurchaseListener listener : copyStateListeners()) {
            listener.onPurchaseVerifyCallback(succeeded);
        }
    }

    /**
     * Warms the preference cache, then starts a connection task only when the stored one is
     * neither executing nor active.
     */
    static void startInitTask(Application application) {
        getPreferences(application);
        if (!getTaskExecutor().isTaskExecuting(initTask) && !getTaskExecutor().isTaskActive(initTask)) {
            initTask = new ThrowableSource(7) {
                private void startWith(BillingManager purchaseClient) {
                    purchaseClient.ensureConnected();
                }

                @Override
                public void execute() {
                    runWithClient(purchaseClient -> startWith(purchaseClient));
                }
            };
            getTaskExecutor().executeOnBackgroundFlagged(false, initTask);
        }
    }

    /**
     * Posts onNewPurchaseDetected to the acknowledgement listeners; skipped before the manager is
     * ready or under the ignore override.
     */
    static void dispatchNewPurchaseDetected() {
        if (!isManagerReady()) {
            return;
        }
        if (ignorePurchasesFlag) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }
        getTaskExecutor().postToMainThread(() -> notifyNewPurchaseDetected());
    }

    /**
     * Falls back to NoOpTaskExecutor.getInstance(currentApp) when there is no client or it returns
     * no executor, so callers never need a null check.
     */
    static TaskExecutor getTaskExecutor() {
        TaskExecutor taskExecutor = fromClient(purchaseClient -> readTaskExecutor(purchaseClient));
        return taskExecutor == null ? NoOpTaskExecutor.getInstance(currentApp) : taskExecutor;
    }

    /**
     * Keeps only entries whose key appears as a() among purchases with h() true in the given
     * lists; an empty list clears the cache.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void retainCachedPurchases(List<Purchase>... purchaseLists) {
        synchronized (purchasesByToken) {
            Set<String> tokens = new HashSet<>();
            for (List<Purchase> purchases : purchaseLists) {
                for (Purchase purchase : purchases) {
                    if (purchase.h()) {
                        tokens.add(purchase.a());
                    }
                }
            }
            purchasesByToken.keySet().retainAll(tokens);
        }
    }

    static void notifyAcknowledgementStarted(int count) {
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onAcknowledgementStarted(count);
        }
    }

    /**
     * Wraps getPriceLabel's text in the subscription price format, or a fixed fallback text when
     * details or e() are missing.
     */
    public static String getSubscriptionPriceText(Context context, SkuDetails skuDetails) {
        if (!isManagerReady()) {
            return "";
        }
        if (skuDetails != null && !TextUtils.isEmpty(skuDetails.e())) {
            return context.getString(R.string.subscription_price_format, getPriceLabel(context, skuDetails));
        }
        return context.getString(R.string.subscription_price_format, "\u20ba56.99 / MONTH");
    }

    /**
     * Skips listeners whose LifecycleHost is no longer alive, on top of the pruning done while
     * copying.
     */
    private static void notifyPurchasesReady(List<SkuDetails> skuDetails) {
        for (PurchaseListener listener : copyStateListeners()) {
            if (listener instanceof LifecycleHost && !((LifecycleHost) listener).isAlive()) {
                continue;
            }
            listener.onPurchasesReady(skuDetails);
        }
    }

    /**
     * The purchase is cached before listeners run, so isPurchaseTokenKnown already sees it inside
     * their callbacks.
     */
    static void notifyPurchaseAcknowledged(@Nullable Purchase purchase) {
        addCachedPurchases(Collections.singletonList(purchase));
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onPurchaseAcknowledged(purchase);
        }
    }

    /** Converts an ISO 8601 period such as "P1M" to an approximate number of days. */
    public static int getPeriodDays(String period) {
        boolean ready = isManagerReady();
        int days = 1;
        if (!ready) {
            return 1;
        }
        // Reads digit-unit pairs after a leading 'P', one digit per unit, so each value must be a
        // single digit. "P1M" gives 30, "P2W" 14, "P1Y" 365 and "P1Y6M" 365 + 6 * 30 = 545. A
        // string of length 1 or less, or one not starting with 'P', gives 1.
        int length = period.length();
        if (period.length() > 1) {
            int index = 0;
            if (period.charAt(0) == 'P') {
                days = 0;
                while (true) {
                    int unitIndex = index + 2;
                    if (unitIndex >= length) {
                        return days;
                    }
                    index++;
                    int value = Character.getNumericValue(period.charAt(index));
                    days += getDaysOfUnit(period.charAt(unitIndex)) * value;
                    index = unitIndex;
                }
            }
        }
        return days;
    }

    /**
     * Runs on the main thread, after any verify dialog closes, through dispatchStateUpdatedNow.
     */
    private static void notifyStateListenersUpdated() {
        for (PurchaseListener listener : copyStateListeners()) {
            listener.onPurchasesUpdated();
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void removeDebugCanceled(Application application, List<Purchase> purchases) {
        if (canceledFlag.get()) {
            boolean hasAnyRemoved = false;
            Iterator<Purchase> purchaseIterator = purchases.iterator();
            while (purchaseIterator.hasNext()) {
                if (!purchaseIterator.next().isAutoRenewing()) {
                    purchaseIterator.remove();
                    hasAnyRemoved = true;
                }
            }
            if (!canceledWarningShown && hasAnyRemoved) {
                showToastAsync(application, "Canceled subscriptions are removed. (Debug builds only)");
                canceledWarningShown = true;
            }
        }
    }

    static void notifyError(@Nullable Purchase purchase, int responseCode, @Nullable String debugMessage,
            @Nullable Exception reason) {
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onError(purchase, responseCode, debugMessage, reason);
        }
    }

    /**
     * Removes dead LifecycleHost entries from the given set in place and returns the same set;
     * listeners that are not hosts are always kept.
     */
    private static <T> Set<T> pruneDeadListeners(Set<T> listeners) {
        Iterator<T> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            T listener = iterator.next();
            if (listener instanceof LifecycleHost && !((LifecycleHost) listener).isAlive()) {
                iterator.remove();
            }
        }
        return listeners;
    }

    /**
     * Trims the cache to this purchase before notifying, per retainCachedPurchases.
     */
    static void notifyPurchaseNotAcknowledged(@Nullable Purchase purchase) {
        retainCachedPurchases(Collections.singletonList(purchase));
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onPurchaseNotAcknowledged(purchase);
        }
    }

    /**
     * Returns -1 before the manager is ready; otherwise the client's flag for the SKU.
     */
    private static int getSkuType(String sku) {
        if (!isManagerReady()) {
            return -1;
        }
        return fromClient(purchaseClient -> readSkuType(sku, purchaseClient));
    }

    private static void notifyPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> purchases) {
        for (PurchaseListener listener : copyDispatchListeners()) {
            listener.onPurchasesUpdatedCallback(billingResult, purchases);
        }
    }

    /**
     * Empty input is ignored; removing an absent event changes nothing.
     */
    public static void removeTrackingEvent(String event) {
        if (!TextUtils.isEmpty(event)) {
            trackedEvents.remove(event);
            if (CollectionUtils.isDebuggable()) {
                Logger.debug(BGNPURCHASES_TAG, "Subscription tracking event after remove of " + event + ": "
                        + getTrackingEvent());
            }
        }
    }

    /**
     * Same cache trim as notifyPurchaseNotAcknowledged, then each listener gets the reason.
     */
    static void notifyPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String reason) {
        retainCachedPurchases(Collections.singletonList(purchase));
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onPurchaseNotVerified(purchase, reason);
        }
    }

    /**
     * Formats with the device locale, for example price 4.99 with currency "USD" gives "USD 4.99"
     * in an English locale and "USD 4,99" in a German one. Returns "" before the manager is ready.
     */
    public static String formatPrice(double price, String currency) {
        if (!isManagerReady()) {
            return "";
        }
        return currency + " " + localFormat.format(price);
    }

    /**
     * Only when the current status is the PAUSED constant and has a purchase; that purchase is
     * removed from the mutable list.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void removePausedPurchase(List<Purchase> purchases) {
        SubscriptionStatus currentStatus = status;
        if (currentStatus != null && currentStatus == SubscriptionPlan.PAUSED) {
            Purchase purchase = status.getPurchase();
            if (purchase != null) {
                purchases.remove(purchase);
            }
        }
    }

    /**
     * Caches before notifying, like notifyPurchaseAcknowledged.
     */
    static void notifyPurchaseVerified(@Nullable Purchase purchase) {
        addCachedPurchases(Collections.singletonList(purchase));
        for (WindowFocusFragment listener : copyAcknowledgementListeners()) {
            listener.onPurchaseVerified(purchase);
        }
    }

    public static void removeAcknowledgementListener(@Nullable WindowFocusFragment listener) {
        synchronized (acknowledgementListeners) {
            acknowledgementListeners.remove(listener);
        }
    }

    /**
     * The flag is set before the post, so it is already true when listeners run.
     */
    static void dispatchPurchasesCheckFinished() {
        Logger.trace(BGNPURCHASES_TAG, "Dispatching purchases finished.",
                CollectionUtils.isDebuggable() ? new Throwable() : null);
        purchasesCheckFinished = true;
        getTaskExecutor().postToMainThread(() -> notifyPurchasesCheckFinished());
    }

    /**
     * With detailed periods the price is the full price: 4990000 micros gives 4.99. Otherwise it
     * is per month: "P1Y" has a count of 12, so 59990000 / 12e6 = 4.9991, which rounds to 5 and
     * becomes 4.99. A whole rounded price is lowered by 0.01, so 5000000 micros shows as 4.99.
     */
    public static String getPricePerPeriodText(Context context, String currency, String period, double priceMicros,
            boolean priceOnly) {
        int days = getPeriodDays(period);
        int count = getPeriodCount(period);
        double periodCount = getPeriodCount(period);
        double price = detailedPeriods ? priceMicros / 1E06 : priceMicros / (periodCount * 1E06);
        double roundedPrice = Double.valueOf(usFormat.format(price));
        if (roundedPrice == (int) roundedPrice) {
            roundedPrice -= 0.01;
        }
        if (!priceOnly) {
            int textRes = getPricePerPeriodRes(days);
            // Count-style resources take the count as a second format argument; the others take
            // only the price.
            if (isCountFormat(textRes)) {
                return context.getString(textRes, formatPrice(roundedPrice, currency), Integer.valueOf(count));
            }
            return context.getString(textRes, formatPrice(roundedPrice, currency));
        }
        return formatPrice(roundedPrice, currency);
    }

    /**
     * Returns TRUE only when the dialog is added and the runnable is attached to its lifecycle,
     * telling runAfterVerifyDialog not to run it immediately.
     */
    private static Boolean attachDismissCallback(Runnable runnable, BGNVerifyDialog dialog) {
        if (dialog.isAdded()) {
            dialog.addLifecycleCallbacks(new DialogLifecycleListener(dialog, runnable));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * With isRemoveAllInstances, every registered listener that is an instance of this listener's
     * class, subclasses included, is removed from both sets; otherwise only this exact object is.
     */
    public static void removeStateListener(@Nullable PurchaseListener listener) {
        synchronized (stateListeners) {
            if (listener != null && listener.isRemoveAllInstances()) {
                CollectionUtils.removeIfSafe(stateListeners, other -> matchesListenerType(listener, other));
            } else {
                stateListeners.remove(listener);
            }
        }
        synchronized (allStateListeners) {
            if (listener != null && listener.isRemoveAllInstances()) {
                CollectionUtils.removeIfSafe(allStateListeners, other -> matchesAllListenerType(listener, other));
            } else {
                allStateListeners.remove(listener);
            }
        }
    }

    /**
     * The transition is posted to the main thread and sent to stateListeners only.
     */
    static void dispatchStateChanged(SubscriptionStatus oldStatus, SubscriptionStatus newStatus) {
        Logger.debug(BGNPURCHASES_TAG, "Dispatching purchase state changed to: " + newStatus);
        getTaskExecutor().postToMainThread(() -> notifyStateChangedAll(oldStatus, newStatus));
    }

    /**
     * With detailed periods, 730 days gives price_per_years, 365 gives price_per_year, 90 gives
     * price_per_months and 14 gives price_per_weeks. Without them, 365 days falls to months (12)
     * and gets price_per_month, matching the per-month price from getPricePerPeriodText.
     */
    @StringRes
    private static int getPricePerPeriodRes(int days) {
        if (!isManagerReady()) {
            return -1;
        }
        int months = days / 30;
        boolean detailed = detailedPeriods;
        int weeks = 0;
        int years;
        if (detailed) {
            years = days / 360;
        } else {
            years = 0;
        }
        if (detailedPeriods) {
            weeks = days / 7;
        }
        if (years >= 1) {
            if (years != 1 && detailedPeriods) {
                return R.string.price_per_years;
            }
            return R.string.price_per_year;
        }
        if (months >= 1) {
            if (months != 1 && detailedPeriods) {
                return R.string.price_per_months;
            }
            return R.string.price_per_month;
        }
        if (weeks >= 1) {
            if (weeks != 1 && detailedPeriods) {
                return R.string.price_per_weeks;
            }
            return R.string.price_per_week;
        }
        if (days > 0) {
            if (days != 1 && detailedPeriods) {
                return R.string.price_per_days;
            }
            return R.string.price_per_day;
        }
        return R.string.price_per_month;
    }

    /**
     * Under new tracking, "click" is ignored and "activated" never clears events. Nothing is sent
     * unless both the tracking event and pendingSkuName are non-empty. The older mode appends the
     * event and sends the joined name; the new mode sends purchase_fail for anything but
     * activation.
     */
    static void trackPurchaseResult(Context context, String event, boolean clear) {
        if (BGNAnalytics.isNewTrackingEnabled() && "click".equals(event)) {
            return;
        }
        String trackingEvent = getTrackingEvent();
        boolean activated = "activated".equals(event);
        if (BGNAnalytics.isNewTrackingEnabled() && activated) {
            clear = false;
        }
        if (NonEmptyStrings.allNonEmpty(trackingEvent, pendingSkuName)) {
            String eventName;
            if (!BGNAnalytics.isNewTrackingEnabled()) {
                addTrackingEvent(event);
                eventName = getTrackingEvent();
            } else {
                eventName = trackingEvent;
            }
            if (BGNAnalytics.isNewTrackingEnabled()) {
                int skuType = getSkuType(pendingSkuName);
                if (!activated) {
                    BGNAnalytics.event(context, "purchase_fail").param("redirect_from", trackingEvent)
                            .param("sku_type", SkuFlags.getName(skuType)).param("sku_name", pendingSkuName)
                            .send();
                }
            } else {
                BGNAnalytics.event(context, eventName).param("sku_name", pendingSkuName).send();
            }
            // Without clearing, the older mode removes the redirect event and this event so the
            // next purchase starts from the remaining prefix.
            if (clear) {
                clearTrackingEvents();
            } else if (!BGNAnalytics.isNewTrackingEnabled() && !TextUtils.isEmpty(lastRedirectEvent)) {
                removeTrackingEvent(lastRedirectEvent);
                removeTrackingEvent(event);
            }
            pendingSkuName = "";
        }
    }

    /**
     * Posts onPurchaseVerifyCallback to stateListeners on the main thread.
     */
    static void dispatchVerifyCallback(boolean succeeded) {
        if (!isManagerReady()) {
            return;
        }
        if (ignorePurchasesFlag) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Skipping dispatching verify purchase, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }
        if (CollectionUtils.isDebuggable()) {
            Logger.debug(BGNPURCHASES_TAG, "Dispatching purchase verify callback with succeed: " + succeeded);
        }
        getTaskExecutor().postToMainThread(() -> notifyVerifyCallback(succeeded));
    }

    /**
     * Same rounding as getPricePerPeriodText without the period math: 9000000 micros gives 9.0 and
     * is shown as 8.99.
     */
    public static String getFormattedPrice(SkuDetails skuDetails) {
        double price = skuDetails.b() / 1E06;
        double roundedPrice = Double.valueOf(usFormat.format(price));
        return formatPrice(roundedPrice == (int) roundedPrice ? roundedPrice - 0.01 : roundedPrice, skuDetails.c());
    }

    /**
     * Also clears the ignore override and the fetch task reference, so the next fetchSkuDetails
     * creates a new task.
     */
    public static void resetState() {
        ignorePurchasesFlag = false;
        dispatchedUpdate = false;
        dispatchedVerify = false;
        fetchSkuDetailsTask = null;
        lastStatus = SubscriptionPlan.UNKNOWN;
        Logger.debug(BGNPURCHASES_TAG, "Check variables have been reset.");
    }

    /**
     * Posts only when the client has a non-empty SKU details map; the list is copied here so later
     * map changes do not affect it.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void dispatchPurchasesReady() {
        if (!isManagerReady()) {
            return;
        }
        Map<String, SkuDetails> skuDetails = fromClient(purchaseClient -> readAvailableSkuDetails(purchaseClient));
        if (skuDetails == null) {
            return;
        }
        if (skuDetails.size() > 0) {
            List<SkuDetails> skuDetailsList = new ArrayList<>(skuDetails.values());
            Logger.debug(BGNPURCHASES_TAG, "Dispatching purchases ready.");
            getTaskExecutor().postToMainThread(() -> notifyPurchasesReady(skuDetailsList));
        }
    }

    /**
     * The debug panel's show-ads setting overrides every purchase source.
     */
    public static boolean isPremiumUser() {
        if (DebugPanelPrefs.isShowAdsEnabled()) {
            return false;
        }
        return isPremiumUserCheck();
    }

    /**
     * Lets the host callbacks for account hold, grace period and pause fire again.
     */
    static void resetDispatchFlags() {
        setAccountHoldDispatched(false);
        setGracePeriodDispatched(false);
        setPausedDispatched(false);
    }

    /**
     * Drops an update whose snapshot equals the last one; otherwise stores it and posts
     * onPurchasesUpdated for stateListeners, deferred while a verify dialog is shown.
     */
    static void dispatchUpdated(boolean forced, boolean value) {
        if (!isManagerReady()) {
            return;
        }
        if (ignorePurchasesFlag) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }
        SubscriptionStateSnapshot stateSnapshot = SubscriptionStateSnapshot.create(forced, value);
        if (CollectionUtils.equalsNullable(lastSnapshot, stateSnapshot)) {
            return;
        }
        lastSnapshot = stateSnapshot;
        if (CollectionUtils.isDebuggable()) {
            Logger.info(BGNPURCHASES_TAG, "Dispatching purchases updated with value: " + value,
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
        }
        getTaskExecutor().postToMainThread(() -> dispatchStateUpdatedNow());
    }

    /**
     * Broader than isPremiumActive: a canceled subscription and account hold still count here.
     */
    public static boolean isPremiumUserCheck() {
        return !ignorePurchasesFlag && (activePurchasesFlag || isCanceledSubscription() || isSubscribed()
                || isInAppPurchased() || isAccountHold());
    }

    /**
     * Posts the raw billing result and purchases to the all-change listeners.
     */
    static void dispatchPurchasesUpdatedCallback(BillingResult billingResult, List<Purchase> purchases) {
        if (!isManagerReady()) {
            return;
        }
        if (ignorePurchasesFlag) {
            Logger.notice(BGNPURCHASES_TAG,
                    "Skipping dispatching updated purchases, ignore purchases file exists. Kill the app and restart again to listen for actual changes.");
            return;
        }
        if (CollectionUtils.isDebuggable()) {
            Logger.trace(BGNPURCHASES_TAG,
                    "Dispatching always purchases updated with response code: " + billingResult.getResponseCode(),
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
        }
        getTaskExecutor().postToMainThread(() -> notifyPurchasesUpdatedCallback(billingResult, purchases));
    }

    /**
     * The active override wins; otherwise the stored flag, which reads false before the manager
     * and preferences are ready.
     */
    public static boolean isInAppPurchased() {
        if (!isManagerReady()) {
            return false;
        }
        return activePurchasesFlag || isPrefsReady() && prefs.getBoolean(getInAppPrefKey(), false);
    }

    /**
     * Writes the flag and sends a deduplicated update only when it was not set; the always-update
     * goes out in every case.
     */
    static void markInAppPurchasedIfNeeded() {
        if (!isInAppPurchased()) {
            setInAppPurchasePref(true);
            dispatchUpdated(false, true);
        }
        dispatchAlwaysUpdated(false, true);
    }

    /**
     * Looks up the analytics user ID in premiumGrantedIds; false before the manager is ready.
     */
    public static boolean isPremiumGrantedUser() {
        if (!isManagerReady()) {
            return false;
        }
        return premiumGrantedIds.contains(BGNAnalytics.getUserId(null));
    }

    /**
     * Copies client under lock and runs the action outside it; with no client nothing runs.
     */
    private static void runWithClient(CollectionUtils.Consumer<BillingManager> action) {
        BillingManager purchaseClient;
        synchronized (lock) {
            purchaseClient = client;
        }
        if (purchaseClient != null) {
            action.accept(purchaseClient);
        }
    }

    /**
     * Forced form of markInAppPurchasedIfNeeded.
     */
    static void markInAppPurchased(boolean force) {
        if (force || !isInAppPurchased()) {
            setInAppPurchasePref(true);
            dispatchUpdated(false, true);
        }
        dispatchAlwaysUpdated(false, true);
    }

    public static boolean isPremiumUnlocked() {
        if (DebugPanelPrefs.isShowAdsEnabled()) {
            return false;
        }
        return isPremiumActive();
    }

    /**
     * Cancels any pending scheduled query without interrupting one already running. A negative
     * delay queries at once, unforced, so the throttle may schedule it again.
     */
    public static void scheduleQuery(Application application, long delay, @Nullable PurchaseListener listener) {
        ScheduledFuture<?> future = scheduledQuery;
        if (future != null) {
            if (!future.isCancelled() && !scheduledQuery.isDone()) {
                scheduledQuery.cancel(false);
            }
            scheduledQuery = null;
        }
        if (delay < 0L) {
            requestQueryPurchases(application, false, listener);
        } else {
            scheduledQuery = withScheduler(holder -> scheduleQueryTask(application, delay, listener, holder));
            Logger.debug(BGNPURCHASES_TAG, "Query purchases scheduled to " + delay + "ms afterwards.");
        }
    }

    /**
     * Same pattern as markInAppPurchasedIfNeeded for the subscription flag.
     */
    static void markSubscribedIfNeeded() {
        if (!isSubscribed()) {
            setSubscriptionPref(true);
            dispatchUpdated(false, true);
        }
        dispatchAlwaysUpdated(false, true);
    }

    public static boolean isPremiumActive() {
        // Since && binds tighter than ||, the subscription only counts when subscribed, not in
        // account hold and premium together; each other source grants premium on its own.
        return !ignorePurchasesFlag && (activePurchasesFlag || isSubscribed() && !isAccountHold()
                && isPremiumSubscription() || isInAppPurchased() || isPremiumGrantedUser() || isFreePremiumGranted());
    }

    /**
     * Synchronizes on the target object itself, the same monitor used by the listener sets' other
     * synchronized blocks.
     */
    private static <T> void runLocked(T lockObject, LockedAction<T> action) {
        synchronized (lockObject) {
            action.run(lockObject);
        }
    }

    /**
     * Forced form of markSubscribedIfNeeded.
     */
    static void markSubscribed(boolean force) {
        if (force || !isSubscribed()) {
            setSubscriptionPref(true);
            dispatchUpdated(false, true);
        }
        dispatchAlwaysUpdated(false, true);
    }

    /**
     * Same reading rule as isInAppPurchased for the subscription flag.
     */
    public static boolean isSubscribed() {
        if (!isManagerReady()) {
            return false;
        }
        return activePurchasesFlag || isPrefsReady() && prefs.getBoolean(getSubscriptionPrefKey(), false);
    }

    /**
     * False unless the current application is a PremiumHost whose isPremium returns true.
     */
    public static boolean isFreePremiumGranted() {
        return CollectionUtils.mapIfInstance(getCurrentApplication(), PremiumHost.class, Boolean.FALSE,
                PremiumHost::isPremium);
    }

    /**
     * Sets currentApp only while no application is known, so the first one reported stays.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static synchronized void setApplicationIfMissing(Application application) {
        if (getCurrentApplication() == null) {
            currentApp = application;
        }
    }

    /**
     * Guarded by ReentryGuard, since dispatchSubscriptionStatus can lead back here. With a ready
     * client the task starts a purchase query; otherwise it dispatches the default plan. With
     * force, lastStatus is nulled so that plan always counts as a change. The task is queued only
     * when force is true.
     */
    private static void endFreePremium(boolean force) {
        if (ReentryGuard.isHeld("ensureFreePremiumEnded")) {
            return;
        }
        ReentryGuard.hold("ensureFreePremiumEnded");
        if (!isPremiumUnlocked()) {
            Logger.debug(BGNPURCHASES_TAG,
                    "No need to try to remove premium features. Premium features are not granted.");
            ReentryGuard.release("ensureFreePremiumEnded");
            return;
        }
        SubscriptionPlan defaultPlan = SubscriptionPlan.defaultPlan();
        ThrowableSource throwableSource = new ThrowableSource(9) {
            @Override
            public void execute() {
                if (getCurrentApplication() == null) {
                    return;
                }
                if (isClientReady()) {
                    triggerPurchaseQuery();
                } else {
                    Logger.debug(BGNPURCHASES_TAG,
                            "Ending free premium, the manager is not initialized and free premium is disabled.");
                    if (force) {
                        lastStatus = null;
                    }
                    dispatchSubscriptionStatus(defaultPlan);
                }
            }
        };
        if (force) {
            getTaskExecutor().enqueueManager(false, true, throwableSource);
            getTaskExecutor().retryFailed(true, throwableSource);
            getTaskExecutor().enqueueFailed(false, true, throwableSource);
            getTaskExecutor().retryFailed(true, throwableSource);
        }
        ReentryGuard.release("ensureFreePremiumEnded");
    }

    /**
     * With a total of 3, the third call resets the counter to 0 and notifies listeners that all
     * acknowledgements finished.
     */
    static void countAcknowledgement(int total) {
        AtomicInteger counter = acknowledgedCount;
        if (counter.incrementAndGet() == total) {
            counter.set(0);
            notifyAllAcknowledgementsFinished();
        }
    }

    /**
     * Takes the fragment's application context only when no application is known yet.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static synchronized void setApplicationFromFragment(Fragment fragment) {
        if (getCurrentApplication() == null && fragment != null && fragment.getContext() != null
                && fragment.getContext().getApplicationContext() instanceof Application) {
            currentApp = (Application) fragment.getContext().getApplicationContext();
        }
    }

    /**
     * ReentryGuard makes this non-reentrant, because dispatchSubscriptionStatus and the status
     * getters call back into it. With force off, it only makes sure status is not null.
     */
    private static void ensureSubscriptionStatus(boolean force) {
        if (ReentryGuard.isHeld("ensureSubscriptionStatus")) {
            return;
        }
        ReentryGuard.hold("ensureSubscriptionStatus");
        if (status == null) {
            status = SubscriptionPlan.defaultPlan();
        }
        if (!subscriptionLoaded) {
            ReentryGuard.release("ensureSubscriptionStatus");
            return;
        }
        // The task is built each time but queued only when force is true, which happens from the
        // startup task once the stored plan is loaded.
        ThrowableSource throwableSource = new ThrowableSource(10) {
            @Override
            public void execute() {
                // This applies only while the status is unknown or shows no subscription. An
                // active PremiumHost application then supplies its own status, and an
                // inactive one ends free premium.
                if (status == SubscriptionPlan.UNKNOWN || status == SubscriptionPlan.NO_SUBSCRIPTIONS) {
                    Application currentApplication = getCurrentApplication();
                    if (currentApplication != null && currentApplication instanceof PremiumHost) {
                        PremiumHost subscriptionAware = (PremiumHost) currentApplication;
                        if (subscriptionAware.isActive()) {
                            SubscriptionStatus applicationStatus = subscriptionAware.getPurchaseStore();
                            if (applicationStatus != null && lastStatus != applicationStatus) {
                                // Dispatching on a background task keeps the status update out of
                                // this task, and the lastStatus check avoids dispatching an
                                // application status already recorded.
                                getTaskExecutor().executeOnBackground(new ThrowableSource(8) {
                                    @Override
                                    public void execute() {
                                        dispatchSubscriptionStatus(applicationStatus);
                                    }
                                });
                            }
                        } else {
                            endFreePremium(force);
                        }
                    }
                }
            }
        };
        if (force) {
            getTaskExecutor().enqueueManagerTask(false, throwableSource);
            getTaskExecutor().retryFailed(true, throwableSource);
            getTaskExecutor().enqueueFailedTask(false, throwableSource);
            getTaskExecutor().retryFailed(true, throwableSource);
        }
        ReentryGuard.release("ensureSubscriptionStatus");
    }

    /**
     * Throws unless the client's application is a PremiumHost. Without reinitialize it returns
     * when a client is already ready or stored. Otherwise it re-registers the activity callbacks,
     * stores the client and runs set-up and the startup task in the background.
     */
    private static void setUpClient(boolean reinitialize, BillingManager purchaseClient) {
        if (!(purchaseClient.getApplication() instanceof PremiumHost)) {
            throw new IllegalArgumentException("The application class of the app must extend from BGNPurchaseApplication or the application class must implement BGNPurchaseApplicationInterface.");
        }
        if (!reinitialize && isManagerReady() && isClientReady()) {
            if (CollectionUtils.isDebuggable()) {
                Logger.debug(BGNPURCHASES_TAG, "Client is ready, skipping initialization again.");
            }
            return;
        }
        if (!reinitialize && (isManagerReady() || isClientInitialized())) {
            if (CollectionUtils.isDebuggable()) {
                Logger.debug(BGNPURCHASES_TAG, "Client is initialized, skipping initialization again.");
            }
            return;
        }
        Application application = purchaseClient.getApplication();
        setApplicationIfMissing(application);
        Application.ActivityLifecycleCallbacks callbacks = activityCallbacks;
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
        client = purchaseClient;
        subscriptionLoaded = false;
        getPreferences(application);
        CollectionUtils.initDebuggableFlag(application);
        entryPoint = entryPoint;
        // Both tasks run in the background; the startup task loads the stored plan, seeds the
        // snapshot and starts the connection, and reads the override files and version name only
        // on first set-up.
        getTaskExecutor().executeOnBackgroundFlagged(true, () -> requestClientTasks());
        getTaskExecutor().executeOnBackgroundFlagged(true, new ThrowableSource(6) {
            @Override
            public void execute() {
                TraceUtils.begin("BGNPurchasesManager-startup");
                status = BGNBackupAgent.getCurrentPlan();
                subscriptionLoaded = true;
                ensureSubscriptionStatus(true);
                lastSnapshot = SubscriptionStateSnapshot.create(false, status.isPremium());
                if (!reinitialize) {
                    checkOverrideFiles(application);
                    try {
                        versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
                        if (versionName == null) {
                            versionName = "";
                        }
                    } catch (Exception error) {
                        Logger.error(BGNPURCHASES_TAG, "Horrible exception while trying to fetch version name.", error);
                    }
                }
                startInitTask(application);
                if (CollectionUtils.isDebuggable()) {
                    TraceUtils.end("BGNPurchasesManager-startup");
                }
            }
        });
    }

    /**
     * Writing true also clears account hold tokens and dispatches IN_APP_PURCHASE, so callers get
     * the full status transition.
     */
    static void setInAppPurchasePref(boolean purchased) {
        if (!isManagerReady()) {
            return;
        }
        if (isPrefsReady()) {
            prefs.edit().putBoolean(getInAppPrefKey(), purchased).apply();
        }
        if (purchased) {
            accountHoldTokens.clear();
            dispatchSubscriptionStatus(SubscriptionPlan.IN_APP_PURCHASE);
        }
    }

    /** Runs the given action now, or after a shown verify dialog is gone. */
    private static void runAfterVerifyDialog(Runnable runnable) {
        if (hasVerifyDialog()) {
            ActivityHolder host = ForegroundActivityTracker.getForegroundActivity(500L);
            if (host != null) {
                // Runs the action now unless a verify dialog is found on the attached foreground
                // host and the action could be attached to it; with no foreground host it also
                // runs now.
                if (!(host.isAttached() && CollectionUtils.mapIfNonNull((BGNVerifyDialog) CollectionUtils.firstInstance(
                        host.getActivity().getSupportFragmentManager().getFragments(), BGNVerifyDialog.class),
                        Boolean.FALSE, dialog -> attachDismissCallback(runnable, dialog)))) {
                    runnable.run();
                }
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Also requires that the FragmentManager has not saved state, since committing a fragment
     * transaction after that throws IllegalStateException.
     */
    static boolean canShowDialog(OverlayAware host) {
        return host != null && host.isAttached() && !host.getActivity().isDestroyed()
                && !host.getActivity().isFinishing()
                && !host.getActivity().getSupportFragmentManager().isStateSaved();
    }

    /**
     * No-op before the manager is ready; the write is asynchronous through apply().
     */
    static void setSubscriptionPref(boolean subscribed) {
        if (!isManagerReady()) {
            return;
        }
        if (isPrefsReady()) {
            prefs.edit().putBoolean(getSubscriptionPrefKey(), subscribed).apply();
        }
    }

    /**
     * A new task is made only when none is executing; on error it queues itself again. onStart
     * runs the executor's SKU fetch queue.
     */
    static void fetchSkuDetails(Application application) {
        if (!isManagerReady()) {
            return;
        }
        if (CollectionUtils.isDebuggable()) {
            Logger.trace(BGNPURCHASES_TAG, "Fetch sku details called.", new Throwable());
        }
        if (!getTaskExecutor().isTaskExecuting(fetchSkuDetailsTask)) {
            fetchSkuDetailsTask = new ThrowableSource(0, true) {
                private void fetchWith(BillingManager purchaseClient) {
                    purchaseClient.fetchSkuDetails(this);
                }

                @Override
                public void execute() {
                    runWithClient(purchaseClient -> fetchWith(purchaseClient));
                }

                @Override
                protected void onStart() {
                    getTaskExecutor().executeFetchSkusQueue();
                }

                @Override
                public void onError(@Nullable Exception error) {
                    getTaskExecutor().enqueueManagerTask(false, this);
                }
            };
            getTaskExecutor().enqueueManagerTask(false, fetchSkuDetailsTask);
        }
    }

    /**
     * A null list counts as saved and a null saved set as not saved; an empty list is saved.
     * Otherwise every purchase's a() must be in BGNBackupAgent's product IDs.
     */
    public static boolean areAllPurchasesSaved(List<Purchase> purchases) {
        if (purchases == null) {
            return true;
        }
        Set<String> savedTokens = BGNBackupAgent.getProductIds();
        if (savedTokens == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (!savedTokens.contains(purchase.a())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips while the previous task is active; the task calls the client's fetchSkus and is run
     * directly on the background executor.
     */
    static void startHistoryTask(Application application) {
        if (getTaskExecutor().isTaskActive(historyTask)) {
            return;
        }
        historyTask = new ThrowableSource(2, true) {
            private void queryWith(BillingManager purchaseClient) {
                purchaseClient.fetchSkus(this);
            }

            @Override
            public void execute() {
                runWithClient(purchaseClient -> queryWith(purchaseClient));
            }

            @Override
            protected void onStart() {
                getTaskExecutor().executeManagerQueue();
            }
        };
        getTaskExecutor().executeOnBackground(historyTask);
    }

    /**
     * True when any non-null purchase has h() true; an empty list gives false.
     */
    public static boolean hasPurchased(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.h()) {
                return true;
            }
        }
        return false;
    }

    /**
     * CANCELED counts unless canceledFlag is set; any other status counts when it is entitled or
     * premium.
     */
    public static boolean isCanceledSubscription() {
        loadSubscriptionStatus();
        SubscriptionStatus currentStatus = status;
        if (currentStatus == SubscriptionPlan.CANCELED) {
            return !canceledFlag.get();
        }
        return status.isEntitled() || status.isPremium();
    }

    /**
     * Copy-then-prune for the all-change listeners.
     */
    private static Set<PurchaseListener> copyDispatchListeners() {
        synchronized (allStateListeners) {
            return pruneDeadListeners(new LinkedHashSet<>(allStateListeners));
        }
    }

    /**
     * The client is also kept while the app is in the foreground, even with no registered state
     * listener.
     */
    static boolean hasActiveListeners() {
        boolean hasListeners;
        synchronized (stateListeners) {
            hasListeners = stateListeners.size() > 0;
        }
        if (hasListeners) {
            return true;
        }
        return ForegroundMonitors.getInstance().isForeground();
    }

    /**
     * Four separate client queries: isReady for isClientAllReady, isBillingClientReady for
     * isClientReady, isInitialized for isManagerReady and isConnected for isClientConnected; each
     * is false without a client.
     */
    public static boolean isClientAllReady() {
        return withClientOr(purchaseClient -> readAllReady(purchaseClient), Boolean.FALSE);
    }

    private static Boolean readInitialized(BillingManager purchaseClient) {
        return purchaseClient.isInitialized();
    }

    public static SubscriptionPurchase getPurchaseResponse(Purchase purchase) {
        return fromClient(purchaseClient -> readPurchaseResponse(purchase, purchaseClient));
    }

    public static boolean isClientReady() {
        return withClientOr(purchaseClient -> readReady(purchaseClient), Boolean.FALSE);
    }

    private static Boolean readPurchaseValid(Purchase purchase, BillingManager purchaseClient) {
        return purchaseClient.isSubscriptionSku(purchase.getSkus().get(0));
    }

    private static boolean canShowThrottledToast() {
        return SystemClock.elapsedRealtime() - lastToastTime > 900000L;
    }

    /**
     * Reports the client's shouldFetchSkus(); false without a client.
     */
    public static boolean isClientFailed() {
        return withClientOr(purchaseClient -> readFailed(purchaseClient), Boolean.FALSE);
    }

    /**
     * Returns false when the token is already stored.
     */
    static boolean addAccountHoldToken(String token) {
        return accountHoldTokens.add(token);
    }

    static void showToast(Context context, @StringRes int textRes) {
        showToast(context, context.getText(textRes));
    }

    private static void showToastAsync(Context context, CharSequence text) {
        getTaskExecutor().postToMainThread(() -> makeAsyncToast(context, text));
    }

    public static void addPremiumGrantedId(String id) {
        premiumGrantedIds.add(id);
    }

    /**
     * The gate many methods check before touching state: true only once the stored client reports
     * isInitialized.
     */
    public static boolean isManagerReady() {
        return withClientOr(purchaseClient -> readInitialized(purchaseClient), Boolean.FALSE);
    }

    private static Boolean readPremiumCached(BillingManager purchaseClient) {
        return purchaseClient.hasPurchasesInClient();
    }

    public static void showThrottledToastRes(Application application, @StringRes int textRes) {
        showThrottledToast(application, application.getString(textRes));
    }

    /**
     * Each SKU ID getter returns "" without a client.
     */
    public static String getTertiarySkuId() {
        return withClientOr(purchaseClient -> readTertiarySkuId(purchaseClient), "");
    }

    private static void handlePurchaseWith(Purchase purchase, BillingManager purchaseClient) {
        purchaseClient.markPurchaseHandled(purchase);
    }

    public static String getSecondarySkuId() {
        return withClientOr(purchaseClient -> readSecondarySkuId(purchaseClient), "");
    }

    /**
     * True when other is an instance of listener's class, subclasses included.
     */
    private static boolean matchesListenerType(PurchaseListener listener, PurchaseListener other) {
        return listener.getClass().isInstance(other);
    }

    public static PriceViewBinder createPriceBinder(LifecycleHost owner, @Nullable PriceTextProvider textProvider,
            @Nullable TextView periodView, @NonNull TextView priceView, boolean upperCase) {
        return new PriceViewBinder(owner, textProvider, periodView, priceView, upperCase);
    }

    /**
     * The subscription widget: the binder shows the plan on the host's views, and the summary view
     * gets the price as createPriceBinder shows it. Nothing happens once the host is gone.
     */
    @Nullable
    public static PriceViewBinder createWidget(HostRef hostRef, SubscriptionViewBinder binder, @Nullable TextView titleView,
            @NonNull TextView summaryView, boolean upperCase) {
        LifecycleHost<?> host = hostRef.get();
        if (host == null || !host.isAlive()) {
            return null;
        }
        binder.bind(host.asContext(), titleView);
        return createPriceBinder(host, null, null, summaryView, upperCase);
    }

    /**
     * Requires a ready manager, cached preferences and a non-null editor.
     */
    private static boolean isPrefsReady() {
        if (isManagerReady()) {
            SharedPreferences preferences = prefs;
            if (preferences != null && preferences.edit() != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAllListenerType(PurchaseListener listener, PurchaseListener other) {
        return listener.getClass().isInstance(other);
    }

    /**
     * Non-async form of queryPurchases.
     */
    public static boolean requestQueryPurchases(Application application, boolean force, @Nullable PurchaseListener listener) {
        return queryPurchases(application, force, false, listener);
    }

    /**
     * 'D' is 1 day, 'W' 7, 'Y' 365 and every other character 30, so 'M' counts as 30; 0 before the
     * manager is ready.
     */
    private static int getDaysOfUnit(char unit) {
        if (!isManagerReady()) {
            return 0;
        }
        if (unit != 'D') {
            if (unit != 'W') {
                if (unit != 'Y') {
                    return 30;
                }
                return 365;
            }
            return 7;
        }
        return 1;
    }

    /**
     * The scheduled run goes through queryPurchasesDelayed with the same delay, which forces it
     * when the delay is above 1000 ms.
     */
    private static ScheduledFuture<?> scheduleQueryTask(Application application, long delay, PurchaseListener listener,
            TrackingScheduledExecutor holder) {
        return holder.schedule(() -> {
            queryPurchasesDelayed(application, delay, listener);
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a forced query task through refreshWith, but only when a client exists.
     */
    static void queryPurchasesNow() {
        runWithClient(purchaseClient -> refreshWith(purchaseClient));
    }

    /**
     * Each buy method passes the same flag value its SKU ID getter uses: 1 primary, 4 secondary, 8
     * tertiary and 16 quaternary.
     */
    public static void buyTertiary(OverlayAware host) {
        openBuyScreen(host, 8);
    }

    /**
     * False on non-debuggable builds whatever the flag holds.
     */
    public static boolean isCanceledFlagActive() {
        return CollectionUtils.isDebuggable() && canceledFlag.get();
    }

    /**
     * Exceptions from creating or showing the toast are swallowed so a toast failure never reaches
     * the posting code.
     */
    private static void makeToast(Context context, CharSequence text) {
        try {
            ToastHelper.makeText(context, text, 1).show();
        } catch (Exception error) {}
    }

    public static void buySecondary(OverlayAware host) {
        openBuyScreen(host, 4);
    }

    private static void makeAsyncToast(Context context, CharSequence text) {
        try {
            ToastHelper.makeText(context, text, 1).show();
        } catch (Exception error) {}
    }

    public static void buyPrimary(OverlayAware host) {
        openBuyScreen(host, 1);
    }

    private static void showToastFromThrottle(Application application, String text) {
        showToast(application, text);
    }

    public static void buyQuaternary(OverlayAware host) {
        openBuyScreen(host, 16);
    }

    /**
     * Any Throwable while checking the file counts as prevented.
     */
    static boolean isSubprocessPrevented(Context context) {
        try {
            return new File(context.getFilesDir(), "workmanagerpreventsubprocess.txt").exists();
        } catch (Throwable error) {
            return true;
        }
    }

    private static Boolean readReadyForLog(BillingManager purchaseClient) {
        return purchaseClient.isBillingClientReady();
    }

    /**
     * Null when there is no client or the mapper returns null; callers unboxing the result must
     * expect that.
     */
    static <Result> Result fromClient(CollectionUtils.Mapper<BillingManager, Result> mapper) {
        return withClientOr(mapper, null);
    }

    public static String getPrimarySkuId() {
        return withClientOr(purchaseClient -> readPrimarySkuId(purchaseClient), "");
    }

    private static Boolean readNecessaryInformation(BillingManager purchaseClient) {
        return purchaseClient.areSkusReady();
    }

    private static Map<String, SkuDetails> readSkuDetailsMap(BillingManager purchaseClient) {
        return purchaseClient.getSkuDetailsMap();
    }

    /**
     * Ignores the client argument; runWithClient only ensures a client exists before the forced
     * query starts.
     */
    private static void refreshWith(BillingManager purchaseClient) {
        startQueryPurchasesTask(true, false);
    }

    @Nullable
    public static SkuDetails getSkuDetails(String sku) {
        return fromClient(purchaseClient -> readSkuDetails(sku, purchaseClient));
    }

    private static SkuDetails readSkuDetailsByType(int skuType, BillingManager purchaseClient) {
        return purchaseClient.getSkuDetailsForFlag(skuType);
    }

    static void clearAccountHoldTokens() {
        accountHoldTokens.clear();
    }

    private static void clearCacheWith(BillingManager purchaseClient) {
        purchaseClient.clearCache();
    }

    /**
     * No-op without a client.
     */
    static void clearClientCache() {
        runWithClient(purchaseClient -> clearCacheWith(purchaseClient));
    }

    public static String getPeriodLabel(Context context, SkuDetails skuDetails) {
        return getPeriodText(context, skuDetails, true);
    }

    private static void dispatchAllUpdatedNow() {
        runAfterVerifyDialog(() -> notifyAllStateListenersUpdated());
    }

    private static void triggerPurchaseQuery() {
        queryPurchasesFlagged(true);
    }

    public static String getPriceLabel(Context context, SkuDetails skuDetails) {
        return getPriceText(context, skuDetails, false);
    }

    /**
     * Listeners get each status's getDispatchStatus value, not the status objects themselves.
     */
    private static void notifyStateChanged(SubscriptionStatus oldStatus, SubscriptionStatus newStatus,
            PurchaseListener listener) {
        listener.onPurchaseStateChanged(oldStatus.getDispatchStatus(), newStatus.getDispatchStatus());
    }

    static void queryPurchasesFlagged(boolean force) {
        startQueryPurchasesTask(force, false);
    }

    private static void notifyStateChangedAll(SubscriptionStatus oldStatus, SubscriptionStatus newStatus) {
        CollectionUtils.forEach(copyStateListeners(), listener -> notifyStateChanged(oldStatus, newStatus, listener));
    }

    private static Map<String, SkuDetails> readAvailableSkuDetails(BillingManager purchaseClient) {
        return purchaseClient.getSkuDetailsMap();
    }

    /**
     * Marks the purchase handled on the client; no-op without one.
     */
    static void handlePurchase(Purchase purchase) {
        runWithClient(purchaseClient -> handlePurchaseWith(purchase, purchaseClient));
    }

    public static String getQuaternarySkuId() {
        return withClientOr(purchaseClient -> readQuaternarySkuId(purchaseClient), "");
    }

    private static void dispatchStateUpdatedNow() {
        runAfterVerifyDialog(() -> notifyStateListenersUpdated());
    }

    private static void disconnectWith(BillingManager purchaseClient) {
        purchaseClient.endConnection();
    }

    public static String getPricePerPeriod(Context context, String currency, String period, double priceMicros) {
        return getPricePerPeriodText(context, currency, period, priceMicros, false);
    }

    private static void disconnectNow() {
        runWithClient(purchaseClient -> disconnectWith(purchaseClient));
    }

    /**
     * Reinitialise path of setUpClient, which skips the early returns.
     */
    private static void reinitializeWith(BillingManager purchaseClient) {
        setUpClient(true, purchaseClient);
    }

    private static SubscriptionPurchase readPurchaseResponse(Purchase purchase, BillingManager purchaseClient) {
        return purchaseClient.getSubscriptionInfo(purchase);
    }

    private static Integer readSkuTypeForName(String sku, BillingManager purchaseClient) {
        return purchaseClient.getSkuFlag(sku);
    }

    private static Boolean readPurchaseValidForCount(Purchase purchase, BillingManager purchaseClient) {
        return purchaseClient.isSubscriptionSku(purchase.getSkus().get(0));
    }

    /**
     * Makes the next status count as a change.
     */
    static void resetLastStatus() {
        lastStatus = SubscriptionPlan.UNKNOWN;
    }

    static void setSkuDetailsUpdated(boolean updated) {
        skuDetailsFetched = updated;
    }

    static void setRestoreRequired(boolean required) {
        restoring = required;
    }

    static boolean isRestoreInProgress() {
        return restoreRunning.get();
    }

    /** Whether the token belongs to an acknowledged purchase seen in a query. */
    static boolean isPurchaseTokenKnown(String token) {
        synchronized (purchasesByToken) {
            return purchasesByToken.containsKey(token);
        }
    }

    /** Clears the stored subscription and in-app purchase flags when they are set. */
    static void clearPurchaseData(Application application) {
        clearSubscription(false);
        clearInAppPurchase(false);
    }

    private static String readTertiarySkuId(BillingManager purchaseClient) {
        return purchaseClient.getSku(8);
    }

    /**
     * These resources take the count as their second format argument.
     */
    private static boolean isCountFormat(@StringRes int textRes) {
        return textRes == R.string.price_per_days || textRes == R.string.price_per_months
                || textRes == R.string.price_per_weeks || textRes == R.string.period_weeks;
    }

    private static String readSecondarySkuId(BillingManager purchaseClient) {
        return purchaseClient.getSku(4);
    }

    private static String readPrimarySkuId(BillingManager purchaseClient) {
        return purchaseClient.getSku(1);
    }

    /**
     * A null SKU is looked up as "".
     */
    private static SkuDetails readSkuDetails(String sku, BillingManager purchaseClient) {
        return purchaseClient.getSkuDetails(sku == null ? "" : sku);
    }

    private static Boolean readProductValid(Purchase purchase, BillingManager purchaseClient) {
        return purchaseClient.isInAppSku(purchase.getSkus().get(0));
    }

    static void setAccountHoldDispatched(boolean dispatched) {
        accountHoldDispatched = dispatched;
    }

    /**
     * The connection is ended on a background task, and only if a client is stored when it runs.
     */
    static void disconnectClient() {
        getTaskExecutor().executeOnBackground(() -> disconnectNow());
    }

    private static TaskExecutor readTaskExecutor(BillingManager purchaseClient) {
        return purchaseClient.getTaskExecutor();
    }

    private static String readQuaternarySkuId(BillingManager purchaseClient) {
        return purchaseClient.getSku(16);
    }

    /**
     * Non-forcing load: only ensures status is not null.
     */
    private static void loadSubscriptionStatus() {
        ensureSubscriptionStatus(false);
    }

    /**
     * First set-up; a second call returns early once a client is stored.
     */
    @MainThread
    public static void initialize(BillingManager purchaseClient) {
        setUpClient(false, purchaseClient);
    }

    private static Integer readSkuType(String sku, BillingManager purchaseClient) {
        return purchaseClient.getSkuFlag(sku);
    }

    static void setGracePeriodDispatched(boolean dispatched) {
        gracePeriodDispatched = dispatched;
    }

    private static void prepareWith(BillingManager purchaseClient) {
        purchaseClient.setUp();
    }

    /**
     * Calls the client's setUp from the first background task of setUpClient.
     */
    private static void requestClientTasks() {
        runWithClient(purchaseClient -> prepareWith(purchaseClient));
    }

    private static Boolean readConnected(BillingManager purchaseClient) {
        return purchaseClient.isConnected();
    }

    public static void setPendingSkuName(String skuName) {
        pendingSkuName = skuName;
    }

    private static Boolean readAllReady(BillingManager purchaseClient) {
        return purchaseClient.isReady();
    }

    static void setPausedDispatched(boolean dispatched) {
        pausedDispatched = dispatched;
    }

    /**
     * Reinitialises the stored client; with none stored nothing happens.
     */
    public static void initializeClient(Application application) {
        runWithClient(purchaseClient -> reinitializeWith(purchaseClient));
    }

    private static Boolean readReady(BillingManager purchaseClient) {
        return purchaseClient.isBillingClientReady();
    }

    /**
     * Affects later period and price computations, not text already shown.
     */
    public static void setDetailedPeriods(boolean detailed) {
        detailedPeriods = detailed;
    }

    public static boolean isClientConnected() {
        return withClientOr(purchaseClient -> readConnected(purchaseClient), Boolean.FALSE);
    }

    private static Boolean readFailed(BillingManager purchaseClient) {
        return purchaseClient.shouldFetchSkus();
    }
}
