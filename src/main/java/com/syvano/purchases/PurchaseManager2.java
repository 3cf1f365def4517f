/*
 * Connects the app to Google Play Billing: it creates and reconnects a BillingClient, resolves the
 * product ids (sku names) behind each flag from builder values or Firebase Remote Config, loads
 * SkuDetails for those names, and queries owned purchases, passing them to PurchaseTracker for
 * server checks and to PurchaseManager statics for app-wide state. Threads share state through
 * synchronized collections, AtomicBoolean flags, clientLock (which guards the billingClient
 * reference and batch edits of the sku sets) and skuLock (on which a details fetch waits for its
 * callbacks). The expected order is setUp or ensureConnected to build the client, then fetchSkus
 * to fill the flag-to-SkuInfo map and name sets, then fetchSkuDetails, then queryPurchases.
 * fetchSkus, fetchSkuDetails and queryPurchases each resubmit themselves through getTaskExecutor()
 * when called on the main thread. Purchase updates from the client arrive in onPurchasesUpdated
 * and end in verification callbacks.
 */
package com.syvano.purchases;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.syvano.analytics.CrashlyticsLogger;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.webservice.responses.SkuInfo;
import com.syvano.webservice.responses.SubscriptionPurchase;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import billing.AckResponseListener;

import app.foreground.ForegroundListener;
import app.foreground.ForegroundMonitors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.billing.ActivityHolder;
import model.SkuFlags;
import app.billing.SubscriptionStatus;

import app.billing2.BillingManager;

import app.premium.ForegroundActivityTracker;
import billing.SubscriptionPlan;

import app.executor.BackgroundTaskExecutor;
import app.executor.NoOpTaskExecutor;
import app.executor.TaskExecutor;

import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;
import util.GameLibrary;
import app.util2.Logger;
import app.util2.NonEmptyStrings;
import app.util2.ThrowableSource;
import util.TraceUtils;
import app.util2.ValueSource;

/**
 * Registered with ForegroundMonitors in the constructor, so foreground and background callbacks
 * can arrive as soon as construction ends; only onAppBackgroundWithoutService acts, by ending the
 * billing connection.
 */
public class PurchaseManager2 implements BillingManager, ForegroundListener {
    /**
     * Context for the billing client, preferences, analytics, toasts and the background tasks
     * started through PurchaseManager.
     */
    final Application application;
    /**
     * Read by isDialogShowing, which treats null or a fragment that is not added as no dialog
     * showing.
     */
    @Nullable
    BGNVerifyDialog verifyDialog;

    /**
     * Maps a flag to its SkuInfo, using the values written by putSkuInfo: 1 short, 2 mid, 4 long,
     * 16 trial and 8 lifetime. Entries are written only for non-empty names, so a missing key
     * means the flag has no usable sku; getSkuFlag searches this map in reverse.
     */
    private final Map<Integer, SkuInfo> skuInfoByFlag = Collections.synchronizedMap(new HashMap<>(0));
    /**
     * Keyed by each details object's d() value through putSkuDetails; the LinkedHashMap keeps
     * insertion order, and getSkuDetailsMap hands out this live map, so callers that iterate it
     * must synchronize on it, as Collections.synchronizedMap requires.
     */
    private final Map<String, SkuDetails> skuDetailsBySku = Collections.synchronizedMap(new LinkedHashMap<>(0));
    final Set<String> trackedSkus = Collections.synchronizedSet(new HashSet<>(0));

    /**
     * Names queried as subscriptions and used by isSubscriptionSku; fetchSkus empties it at the
     * start of a remote fetch, and the apply methods fill it again under clientLock.
     */
    private final Set<String> subscriptionSkus = Collections.synchronizedSet(new HashSet<>(0));
    /**
     * Names queried as in-app products; only the lifetime sku (flag 8) is added here by the apply
     * methods and addSkuToSet.
     */
    private final Set<String> inAppSkus = Collections.synchronizedSet(new HashSet<>(0));
    /**
     * Extra names kept across fetches; they count in hasAnySkus but are not queried for details in
     * fetchSkuDetails.
     */
    private final Set<String> oldSkus = Collections.synchronizedSet(new HashSet<>(0));

    /**
     * Server-side companion that verifies purchases and caches their responses;
     * getSubscriptionInfo and clearCache read from it or clear it.
     */
    final PurchaseTracker webService;
    /**
     * Subscription purchases held back by handleTypedPurchases until the in-app pass, so both
     * kinds are verified together with one total count.
     */
    private final List<Purchase> pendingPurchases = Collections.synchronizedList(new ArrayList<>(0));

    /**
     * Result of the last readiness check made by isBillingClientReady; it goes stale as soon as
     * the connection changes, so read it through that method.
     */
    private final AtomicBoolean clientReady = new AtomicBoolean(false);
    /**
     * Guards the billingClient reference and multi-step edits of the sku sets; the consumers given
     * to runWithClient and its variants run while this monitor is held.
     */
    final Object clientLock = new Object();
    /**
     * fetchSkuDetails waits on this monitor for at most 15 seconds, and onSkuDetailsFetched calls
     * notifyAll on it once both query kinds count as fetched.
     */
    private final Object skuLock = new Object();
    /**
     * Set by reinitializeBillingClient so that only one reconnect runs at a time; cleared when the
     * client is already ready, when connectBillingClient fails, and by the end-connection task.
     */
    final AtomicBoolean reinitializing = new AtomicBoolean(false);
    final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * True once sku names were resolved without any missing flag; while false, shouldRefetchSkus
     * can report that a new remote fetch is due.
     */
    private final AtomicBoolean skusUpToDate = new AtomicBoolean(false);
    /**
     * Set when fetchSkus starts a remote pass; shouldRefetchSkus returns false while it is false.
     */
    private final AtomicBoolean fetchingSkus = new AtomicBoolean(false);
    /**
     * Subscription details count as ready when a subscription query succeeds or when there were no
     * subscription names to query; resetSkuFlags clears this flag and the in-app one below.
     */
    private final AtomicBoolean subsDetailsReady = new AtomicBoolean(false);
    private final AtomicBoolean inAppDetailsReady = new AtomicBoolean(false);

    /**
     * Read by queryPurchases when it chooses between tracking subscriptions and asking for a
     * restore.
     */
    private final AtomicBoolean needsRestore = new AtomicBoolean(false);
    /**
     * Set at the end of a queryPurchases call that reached the result-processing stage.
     */
    private final AtomicBoolean purchasesQueried = new AtomicBoolean(false);
    /**
     * Each of these guards lets only one server check of its kind run at a time through
     * compareAndSet(false, true).
     */
    private final AtomicBoolean checkingInactive = new AtomicBoolean(false);
    /**
     * Set when a connection attempt starts and cleared when the end-connection task runs.
     */
    final AtomicBoolean reconnectPending = new AtomicBoolean(false);
    /**
     * Set by checkSkuSupported when a purchase flow was launched; onPurchasesUpdated reads and
     * clears it to learn whether the update follows such a launch.
     */
    private final AtomicBoolean purchaseUpdatePending = new AtomicBoolean(false);
    private final AtomicBoolean gracePeriodChecking = new AtomicBoolean(false);
    private final AtomicBoolean multiPurchaseChecking = new AtomicBoolean(false);

    /**
     * Per-pass completion flags for the two details queries; fetchSkuDetails sets each one to true
     * up front when that kind has no names to query, so an empty kind does not hold up
     * areSkusFetched.
     */
    private final AtomicBoolean subsSkusFetched = new AtomicBoolean(false);
    private final AtomicBoolean inAppSkusFetched = new AtomicBoolean(false);
    /**
     * Set by initialize; while false, hasMissingSkus and hasMissingSkuDetails both report missing
     * data and isBillingClientReady returns false.
     */
    final AtomicBoolean initialized = new AtomicBoolean(false);
    final AtomicBoolean skuRefreshed = new AtomicBoolean(false);

    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last sku resolution; 0 means no fetch
     * has finished yet, which shouldRetrySkus and shouldRefetchSkus treat differently.
     */
    private final AtomicLong lastSkuFetchTime = new AtomicLong();
    /**
     * 0 means no purchase update is recorded; otherwise isPurchaseUpdateRecent measures a 30
     * minute window from it.
     */
    final AtomicLong lastPurchaseUpdateTime = new AtomicLong();

    /**
     * Bitwise OR of the flags for which the builder got a non-empty name, for example a long and a
     * trial sku give 4 | 16 = 20; the hasMissing methods check every flag whose bit is set here.
     */
    private final int skuFlags;
    /**
     * blockingFetch makes fetchSkus wait for the remote config pass; hardcodedSkus skips Remote
     * Config entirely and disables both refetch checks.
     */
    private final boolean blockingFetch, hardcodedSkus;

    /**
     * Current SkuInfo for each flag; applyRemoteSkus renames these objects in place, while
     * updateSkuInfo replaces them with the non-null objects it is given.
     */
    private SkuInfo shortSku, midSku, longSku, lifetimeSku;
    SkuInfo trialSku;

    /**
     * Only its length is read, in queryPurchases, where an empty array together with no in-app
     * names sends purchases straight to subscription tracking.
     */
    private String[] requiredSkus;

    /**
     * 180,000 ms (3 minutes) in debug builds and 300,000 ms (5 minutes) otherwise; shouldRetrySkus
     * compares the time since the last sku fetch against it.
     */
    private static final long SKU_REFRESH_INTERVAL_MS = GameLibrary.isDebugBuild() ? 180000 : 300000;
    /**
     * Read and replaced under clientLock; it is null before the first reinitialize and after the
     * end-connection task has run, and the runWithClient helpers skip their consumer in that
     * state.
     */
    BillingClient billingClient;
    /**
     * getTaskExecutor falls back to NoOpTaskExecutor when this is null.
     */
    private TaskExecutor taskExecutor;
    /**
     * Created lazily by fetchSkusWithRetry and set back to null by logSkuFetchFailure, which is
     * what lets a retry build it again.
     */
    FirebaseRemoteConfig remoteConfig;

    ThrowableSource deferredTask;
    /**
     * The end task built last; endBillingClientConnection returns early while this task is still
     * scheduled, so repeated calls do not queue more end tasks.
     */
    private ThrowableSource endConnectionTask;

    /**
     * Private so that instances come from Builder, which also computes skuFlags from the names it
     * was given.
     */
    private PurchaseManager2(Application application, int skuFlags, boolean blockingFetch, boolean hardcodedSkus, String shortSku, String midSku, String longSku, String lifetimeSku, String trialSku, String[] requiredSkus) {
        this.application = application;
        this.skuFlags = skuFlags;
        this.blockingFetch = blockingFetch;
        this.hardcodedSkus = hardcodedSkus;
        // Each name is wrapped in a SkuInfo, including empty ones; putSkuInfo later leaves flags
        // with empty names out of skuInfoByFlag.
        this.shortSku = SkuInfo.of(shortSku);
        this.midSku = SkuInfo.of(midSku);
        this.longSku = SkuInfo.of(longSku);
        this.lifetimeSku = SkuInfo.of(lifetimeSku);
        this.trialSku = SkuInfo.of(trialSku);
        this.requiredSkus = requiredSkus;

        this.webService = new PurchaseTracker(application);
        // The executor receives this manager before the constructor finishes, and the listener
        // registration below comes last.
        this.taskExecutor = new BackgroundTaskExecutor(this);

        ForegroundMonitors.initAndGet(application).addListener(this);
    }

    @Override
    public void onAppIdle() {

    }

    @Override
    public void onForeground() {
        Logger.debug("BGNPurchaseModule", "App moved to foreground.");
    }

    @Override
    public void onBackground() {
        Logger.debug("BGNPurchaseModule", "App moved to background.");
    }

    /**
     * Uses the scheduled path (forceRun false), so the client is released later on the executor
     * and not within this callback.
     */
    public void onAppBackgroundWithoutService() {
        Logger.debug("BGNPurchaseModule", "App moved to background without a foreground service.");
        endBillingClientConnection(false);
    }

    /**
     * Clearing the details makes hasMissingSkuDetails true again, and resetSkuFlags forces
     * areSkuDetailsReady to false. The caller's callback is put back on the executor before
     * PurchaseManager.startHistoryTask runs, so it fires after the restarted sequence;
     * queryPurchases uses this in synchronous mode.
     */
    private void resetAndQueryPurchases(ThrowableSource fallback) {
        // Reset sku details and their flags.
        CollectionUtils.acceptLocked(skuDetailsBySku, Map::clear);
        resetSkuFlags();

        getTaskExecutor().reschedule(false, fallback);
        PurchaseManager.startHistoryTask(application);
    }

    /**
     * Same reset as resetAndQueryPurchases, followed by a new details fetch through
     * PurchaseManager.fetchSkuDetails in place of the history task.
     */
    private void resetAndFetchSkuDetails(ThrowableSource fallback) {
        // Reset sku details and their flags.
        CollectionUtils.acceptLocked(skuDetailsBySku, Map::clear);
        resetSkuFlags();

        getTaskExecutor().reschedule(false, fallback);
        PurchaseManager.fetchSkuDetails(application);
    }

    /**
     * Check if there are any active grace periods and if there are proceed accordingly.
     *
     * @param purchaseList The current active subscriptions.
     */
    private void checkGracePeriods(List<Purchase> purchaseList) {
        // Activate premium if it was not active yet.
        if (!PurchaseManager.isPremiumActive() && PurchaseManager.hasPurchased(purchaseList) && !PurchaseManager.areAllPurchasesSaved(purchaseList))
            PurchaseManager.markSubscribedIfNeeded();

        // Premium activation above happens even when another grace check is still running; only
        // the server request is skipped.
        if (!gracePeriodChecking.compareAndSet(false, true))
            return;

        // trackSubscriptions only passes single-element lists here, so one server request is made
        // per check. Each request's response map is written to the tracker's cache through
        // applySubscriptionStatuses.
        for (Purchase purchase : purchaseList) {
            webService.verifySinglePurchaseAsync(purchase, false, new PurchaseTracker.StateListener() {
                @Override
                public void onError(int code, String message, @Nullable Exception exception) {
                    Logger.verbose("BGNPurchaseModule", "Error response returned from web server. Code: " + code + ", message: " + message, exception);
                    // The guard is released on error as well, so the next trackSubscriptions call
                    // can check again.
                    gracePeriodChecking.set(false);
                }

                @Override
                public void onPurchaseState(@Nullable Purchase checkedPurchase, boolean inGracePeriod, boolean shouldActivate) {
                    Logger.debug("BGNPurchaseModule", "Grace period check finished. Is in grace period: " + inGracePeriod);
                    gracePeriodChecking.set(false);

                    // Premium is activated only if the server asks for it and PurchaseManager
                    // already knows the purchase's e() value.
                    if (shouldActivate && checkedPurchase != null && PurchaseManager.isPurchaseTokenKnown(checkedPurchase.e())) {
                        PurchaseManager.markSubscribedIfNeeded();
                    }
                }
            }, map -> applySubscriptionStatuses(map));
        }
    }

    /**
     * Checks for the status of an active account hold.
     * See {@link #checkGracePeriods(List)}.
     *
     * @param context The application context.
     */
    private void checkInactiveSubscriptions(Context context) {
        // Only one inactive-status request is in flight; concurrent calls return at once without
        // any callback.
        if (!checkingInactive.compareAndSet(false, true))
            return;

        webService.queryInactivePurchases(context, new PurchaseTracker.InactiveCallback() {
            @Override
            public void onError(int code, @NonNull String message) {
                Logger.error("BGNPurchaseModule", "Web server returned an error while checking inactive sub status. Code: " + code + ", message: " + message);
                checkingInactive.set(false);

                // Only code -1 dispatches NO_SUBSCRIPTIONS; any other error code leaves the
                // current status unchanged.
                if (code == -1) {
                    PurchaseManager.dispatchSubscriptionStatus(SubscriptionPlan.NO_SUBSCRIPTIONS);
                }
            }

            @Override
            public void onStatusResolved(@Nullable Purchase original, SubscriptionStatus type) {
                Logger.debug("BGNPurchaseModule", "Inactive subscription type response is successful. State: " + type);
                checkingInactive.set(false);

                // Attaches the purchase the server matched to the status before it is dispatched,
                // when there is one.
                if (original != null) {
                    type.setPurchase(original);
                }

                PurchaseManager.dispatchSubscriptionStatus(type);
            }

            @Override
            public void onException(@Nullable Exception exception) {
                Logger.exception("BGNPurchaseModule", "Error while checking account hold status.", exception);
                // An exception releases the guard without dispatching any status.
                checkingInactive.set(false);
            }
        });
    }

    /**
     * Checks the subscription status of multiple purchases together.
     *
     * @param purchaseList List of purchases returned from the API.
     */
    private void checkMultiplePurchases(List<Purchase> purchaseList) {
        // Unlike checkGracePeriods, this does not also require PurchaseManager.hasPurchased before
        // marking the user subscribed.
        if (!PurchaseManager.isPremiumActive() && !PurchaseManager.areAllPurchasesSaved(purchaseList)) {
            PurchaseManager.markSubscribedIfNeeded();
        }

        if (!multiPurchaseChecking.compareAndSet(false, true))
            return;

        // The last lambda caches each purchase's server response, which getSubscriptionInfo later
        // returns.
        webService.verifyPurchasesAsync(purchaseList, false, new PurchaseTracker.TrackingListener() {
            @Override
            public void onStatusResolved(SubscriptionStatus response) {
                // multiPurchaseChecking is cleared only in this success callback.
                multiPurchaseChecking.set(false);
                Logger.debug("BGNPurchaseModule", "Subscription status from multiple purchases determined: " + response);
            }

            @Override
            public void onError(int errorCode, String errorMessage, @Nullable Exception exception) {
                Logger.warnWithCause("BGNPurchaseModule", "Error while checking purchase. Code: " + errorCode + ", message: " + errorMessage, exception);
            }
        }, map -> applySubscriptionStatuses(map));
    }

    /**
     * Entries with a null purchase or a null response are skipped, so the cache only gains
     * complete pairs.
     */
    private void applySubscriptionStatuses(Map<Purchase, SubscriptionPurchase> statuses) {
        for (Map.Entry<Purchase, SubscriptionPurchase> entry : statuses.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                webService.cacheResponse(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Deletes null and empty names through each collection's iterator, so removal happens in
     * place; a null collection argument is skipped. The callers hold clientLock.
     */
    private void removeEmptyStrings(Collection<String>... listToRemove) {
        for (Collection<String> list : listToRemove) {
            if (list == null)
                continue;

            Iterator<String> iterator = list.iterator();

            while (iterator.hasNext()) {
                String item = iterator.next();

                if (TextUtils.isEmpty(item))
                    iterator.remove();
            }
        }
    }

    /**
     * Reads each Remote Config value as a string through a(); keys whose value cannot be read are
     * left out, and empty values are stored as null. For example, {"mid_sku": ""} becomes mid_sku
     * → null, and applyRemoteSkus then leaves the mid name unchanged.
     */
    final Map<String, Object> collectRemoteConfigValues(Map<String, FirebaseRemoteConfigValue> map) {
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : map.entrySet()) {
            String value;

            try {
                value = entry.getValue().a();
            } catch (Exception e) {
                // Skip values that cannot be read.
                continue;
            }

            if (TextUtils.isEmpty(value)) {
                result.put(entry.getKey(), null);
                continue;
            }

            result.put(entry.getKey(), value);
        }

        return result;
    }

    // Called while holding clientLock.
    private void addSkuToSet(Integer flag, SkuInfo skuInfo) {
        // Flag 8 holds the lifetime sku in putSkuInfo, so it goes to the in-app set and every
        // other flag goes to the subscription set.
        if (flag == 8) {
            inAppSkus.add(skuInfo.getName());
        } else {
            subscriptionSkus.add(skuInfo.getName());
        }
    }

    /**
     * The lambda given to the builder passes each (billingResult, purchases) pair to
     * onPurchasesUpdated together with the application.
     */
    final BillingClient createBillingClient(Application application) {
        return BillingClient.e(application)
                .b()
                .c((billingResult, purchases) -> onPurchasesUpdated(application, billingResult, purchases))
                .a();
    }

    private void onPurchasesUpdated(Application application, BillingResult billingResult, List<Purchase> purchases) {
        // Read and then cleared, so only the first update after a launched flow sees flowLaunched
        // as true.
        boolean flowLaunched = purchaseUpdatePending.get();
        purchaseUpdatePending.set(false);

        Logger.debug("BGNPurchaseModule", "Purchase update detected. Code:" + billingResult.b() + ", message: " + billingResult.a());
        // Every update reaches PurchaseManager listeners first, whatever its result code.
        PurchaseManager.dispatchPurchasesUpdatedCallback(billingResult, purchases);

        // For code 0, state and server caches are reset, and zeroing lastPurchaseUpdateTime makes
        // isPurchaseUpdateRecent false, so the next queryPurchaseHistory call is not skipped.
        if (billingResult.b() == 0) {
            PurchaseManager.resetState();
            clearCache();
            lastPurchaseUpdateTime.set(0L);

            if (purchases == null) {
                PurchaseManager.setSkuDetailsUpdated(true);
            } else {
                // Waits until a foreground activity is available, because VerifyDialogCallback
                // works with a dialog; it receives whether this update followed a launched flow.
                ForegroundActivityTracker.runWhenActivityReady(true, new VerifyDialogCallback(this, flowLaunched, purchases));
            }
        } else if (billingResult.b() == 1) {
            // Code 1 is tracked as "click"; every other non-zero code is tracked as "fail" and
            // logged.
            PurchaseManager.trackPurchaseResult(application, "click", false);
        } else {
            PurchaseManager.trackPurchaseResult(application, "fail", false);
            Logger.error("BGNPurchaseModule", "Error while updating purchases from PurchasesUpdatedListener. Code: " + billingResult.b() + ", message: " + billingResult.a());
        }
    }

    /**
     * Runs on the executor, called from processPurchases. The "activated" event is tracked first,
     * before the mixed-type check below can stop processing.
     */
    private void handlePurchases(List<Purchase> purchases, BGNVerifyDialog dialog) {
        PurchaseManager.trackPurchaseResult(application, "activated", true);
        // Contains purchases with subscriptions
        boolean hasSubscription = PurchaseManager.countValidPurchases(purchases) > 0;

        // Contains purchases with in-app products
        boolean hasInApp = PurchaseManager.countValidProducts(purchases) > 0;

        // Aggregate view
        boolean isPremium = hasSubscription || hasInApp;

        // Trial calculations
        boolean wasInTrial = PurchaseManager.getSubscriptionStatus().isTrial();

        // A list holding both kinds is treated as an illegal state: every purchase's b() value is
        // logged, one exception is recorded, and no purchase is verified.
        if (hasSubscription && hasInApp) {
            Logger.error("BGNPurchaseModule", "Both in app purchases and subscriptions are detected. Logging to Fabric while dumping state.");

            for (Purchase purchase : purchases) {
                String warningMessage = "Purchase count: 1, purchase JSON: " + purchase.b();
                Logger.error("BGNPurchaseModule", warningMessage);

                CrashlyticsLogger.log(warningMessage);
            }

            // Log illegal state
            CrashlyticsLogger.recordException(new IllegalStateException("A purchase cannot be both a subscription and an in app purchase. Something is wrong. Check logs for details."));

            // Early return due to illegal state.
            return;
        }

        // The flag comes from the first element of g(); getSkuFlag returns -1 for names not in
        // skuInfoByFlag, and that value is still passed to the dialog.
        for (Purchase purchase : purchases) {
            int skuFlag = getSkuFlag(purchase.g().get(0));

            // Update dialog's flag.
            if (dialog != null) {
                dialog.setSkuFlag(skuFlag);
            }

            // Each purchase gets its own callback carrying the aggregate flags computed above and
            // the trial state read before verification.
            webService.verifyPurchase(purchase, new PurchaseVerifyCallback(this, dialog, hasSubscription, purchase, hasInApp, isPremium, wasInTrial));
        }
    }

    /**
     * The analytics event is sent only when BGNAnalytics.canLog() allows it, but the error message
     * is always shown, on the main thread.
     */
    final void logPurchaseFailure(Application application, @Nullable BGNVerifyDialog dialog, int skuFlag, String skuName) {
        // Analytics failure
        if (BGNAnalytics.canLog()) {
            BGNAnalytics.event(application, "purchase_fail")
                    .param("redirect_from", PurchaseManager.getTrackingEvent())
                    .param("sku_type", SkuFlags.getName(skuFlag))
                    .param("sku_name", skuName).send();
        }

        getTaskExecutor().runOnMainThread(() -> showErrorDialogFor(dialog, application));
    }

    /**
     * Falls back to a toast when there is no dialog or the dialog reports that it could not show
     * the message.
     */
    private void showRestoreFailureDialog(BGNVerifyDialog dialog) {
        // Show a toast if the dialog could not show the message.
        if (dialog == null || !dialog.showMessage(R.string.purchase_not_completed, false)) {
            PurchaseManager.showToast(application, R.string.purchase_not_completed);
        }
    }

    // Handle purchases based on type.
    private void handleTypedPurchases(final List<Purchase> purchaseList, final String type) {
        // Works on a copy, so removing the purchases whose h() is true leaves the caller's list
        // unchanged.
        List<Purchase> potentialPurchases = new ArrayList<>(purchaseList);
        Iterator<Purchase> iterator = potentialPurchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();

            if (purchase.h()) {
                iterator.remove();
            }
        }

        // The count includes subscriptions held from the earlier pass. For example, 2
        // subscriptions and then 1 in-app purchase: the SUBS call sees 0 + 2 = 2 and stores them,
        // and the INAPP call sees 2 + 1 = 3 and verifies all three with a total of 3.
        int allPurchasesSize = pendingPurchases.size() + potentialPurchases.size();

        if (allPurchasesSize > 0) {
            // This is why queryPurchases must call the SUBS pass before the INAPP pass;
            // subscriptions are only verified when an INAPP call follows.
            if ("SUBS".equals(type)) {
                // Delay verification until in-app is queried.
                pendingPurchases.addAll(potentialPurchases);
                return;
            }

            PurchaseManager.notifyAcknowledgementStarted(allPurchasesSize);

            // Copying and then clearing means each held purchase is verified once, by this pass
            // only.
            final List<Purchase> pending = new ArrayList<>(pendingPurchases);
            pendingPurchases.clear();

            for (Purchase purchase : pending) {
                verifyPurchase(purchase, allPurchasesSize);
            }

            for (Purchase purchase : potentialPurchases) {
                verifyPurchase(purchase, allPurchasesSize);
            }
        } else if ("INAPP".equals(type)) {
            PurchaseManager.notifyAllAcknowledgementsFinished();
        }
    }

    /**
     * The listener receives the total count of the pass, so it can tell when every purchase in the
     * batch has been handled.
     */
    private void verifyPurchase(@NonNull Purchase purchase, final int allPurchasesSize) {
        Logger.debug("BGNPurchaseModule", "Verifying purchase with sku: " + purchase.g().get(0));

        webService.verifyPurchase(purchase, new PurchaseVerificationListener(this, allPurchasesSize, purchase));
    }

    @Override
    public SkuDetails getSkuDetailsForFlag(int skuFlag) {
        if (!ArrayUtils.contains(SkuFlags.allFlags(), skuFlag))
            throw new IllegalArgumentException("Unknown sku flag value: " + skuFlag);

        return findSkuDetails(skuInfoByFlag.get(skuFlag));
    }

    @Override
    public boolean isSubscriptionSku(String sku) {
        return subscriptionSkus.contains(sku);
    }

    /**
     * Returns false when the flag has no SkuInfo; otherwise checks whether details exist under
     * that SkuInfo's name.
     */
    public boolean hasSkuDetailsForFlag(int skuFlag) {
        return DialogWindowHelper.of(skuInfoByFlag.get(skuFlag)).map(SkuInfo::getName)
                .map(skuDetailsBySku::containsKey)
                .orElse(false);
    }

    @Override
    public void queryPurchaseHistory(@NonNull ThrowableSource callback) {
        if (isPurchaseUpdateRecent()) {
            return;
        }

        queryPurchasesAndNotify(callback);
    }

    public boolean isPurchaseUpdateRecent() {
        // For example, with a last update at 1,000,000 ms the result stays true until
        // elapsedRealtime reaches 2,800,000 ms.
        return lastPurchaseUpdateTime.get() != 0 && SystemClock.elapsedRealtime() < (lastPurchaseUpdateTime.get() + 1800000L);
    }

    @Override
    @SuppressLint("WrongConstant")
    public int getSkuFlag(String sku) {
        // Wraps the name in a new SkuInfo and searches skuInfoByFlag for a matching value; no
        // match gives -1.
        Integer skuId = CollectionUtils.findKey(skuInfoByFlag, SkuInfo.of(sku));
        int finalSku = skuId == null ? -1 : skuId;
        return finalSku;
    }

    @Override
    public boolean isInAppSku(String sku) {
        return inAppSkus.contains(sku);
    }

    @Override
    public boolean launchPurchase(ActivityHolder activityHolder, int skuFlag) {
        ValueSource<Boolean> isSkuChangeSupported = new ValueSource<>(false);
        runWithClient(client -> checkSkuSupported(activityHolder, skuFlag, isSkuChangeSupported, client));

        return isSkuChangeSupported.get();
    }

    public boolean hasSkuInfoForFlag(int skuFlag) {
        return skuInfoByFlag.containsKey(skuFlag);
    }

    @NonNull
    @Override
    public Map<String, SkuDetails> getSkuDetailsMap() {
        // Returns the live synchronized map and not a copy, so callers see later changes and must
        // synchronize on it while iterating.
        return skuDetailsBySku;
    }

    @Override
    public boolean areSkusReady() {
        // Needs a SkuInfo for each configured flag and details for each of those names; both
        // checks report missing data before initialize has run.
        return !hasMissingSkus() && !hasMissingSkuDetails();
    }

    @Override
    public boolean isConnected() {
        return isBillingClientReady();
    }

    @Override
    public boolean isBillingClientReady() {
        // Application module is not initialized.
        if (!isInitialized()) {
            Logger.debug("BGNPurchaseModule", "Billing client is not ready because the manager is not initialized.");
            return false;
        }

        runWithClientOrElse(client -> updateReadyState(client), this::clearReadyState);

        // Return client ready atomic value.
        boolean isClientReady = clientReady.get();
        if (isClientReady)
            Logger.debug("BGNPurchaseModule", "Billing client is ready.");
        else
            Logger.debug("BGNPurchaseModule", "Billing client is NOT ready.");

        return isClientReady;
    }

    @Override
    public boolean isFetchingSkus() {
        return fetchingSkus.get();
    }

    private void updateReadyState(BillingClient client) {
        // A null client counts as not ready; otherwise readiness is taken from the client's c()
        // result.
        clientReady.set(client != null && client.c());
    }

    private void clearReadyState() {
        clientReady.set(false);
    }

    private static void putSkuDetails(SkuDetails skuDetails, Map<String, SkuDetails> skuDetailsMap) {
        skuDetailsMap.put(skuDetails.d(), skuDetails);
    }

    /**
     * Runs while clientLock is held through runWithClient. A detached activity leaves both flags
     * unchanged at their earlier values.
     */
    private void checkSkuSupported(ActivityHolder activityHolder, int skuFlag, ValueSource<Boolean> isSkuChangeSupported, BillingClient client) {
        if (!activityHolder.isAttached()) {
            return;
        }

        SkuDetails details = getSkuDetailsForFlag(skuFlag);
        // The flow is launched only when details exist; success means the launch result's b() is
        // 0, and that value is stored both as the pending-update marker and as the caller's
        // result.
        boolean supported = details != null && client.d(activityHolder.getAppCompatActivity(), BillingFlowParams.b().b(details).a()).b() == 0;
        purchaseUpdatePending.set(supported);
        isSkuChangeSupported.set(supported);
    }

    /**
     * Counts oldSkus too, so a build with only old names still counts as having skus when
     * queryPurchases decides whether to clear purchase data.
     */
    public boolean hasAnySkus() {
        synchronized (clientLock) {
            return inAppSkus.size() > 0 || subscriptionSkus.size() > 0 || oldSkus.size() > 0;
        }
    }

    @Override
    public void fetchSkus(@NonNull ThrowableSource fetchCallback) {
        if (CollectionUtils.isMainThread()) {
            // Resubmitted to the executor, where the main-thread check fails and the work below
            // runs.
            getTaskExecutor().submit(true, () -> fetchSkusAsync(fetchCallback));
            return;
        }

        TraceUtils.begin("fetchSkus");
        // Hardcoded skus skip fetching.
        if (hardcodedSkus) {
            Logger.info("BGNPurchaseModule", "Hardcoded skus enabled, skipping fetching skus.");
            // Hardcoded names count as up to date at once, and both refetch checks return false
            // for this mode.
            skusUpToDate.set(true);

            updateSkuInfo(shortSku, midSku, longSku, trialSku, lifetimeSku, new ArrayList<>(oldSkus));

            PurchaseManager.fetchSkuDetails(application);

            TraceUtils.end("fetchSkus");
            fetchCallback.finish();
            return;
        }

        List<String> inAppCopy;
        List<String> subsCopy;
        List<String> oldCopy;

        // The sets are copied and emptied in one clientLock section, so no other locked edit sees
        // a half-cleared state.
        synchronized (clientLock) {
            inAppCopy = new ArrayList<>(inAppSkus);
            subsCopy = new ArrayList<>(subscriptionSkus);
            oldCopy = new ArrayList<>(oldSkus);

            // Clear previous skus; they are added back if no fetch is needed.
            inAppSkus.clear();
            subscriptionSkus.clear();
            oldSkus.clear();
        }

        // Must be set before shouldRefetchSkus is evaluated below, since that check returns false
        // while fetchingSkus is false. On the very first call (lastSkuFetchTime 0, skusUpToDate
        // false) it returns true.
        fetchingSkus.set(true);

        // The runnable receives the snapshots taken above; in blocking mode fetchSkusWithRetry
        // runs it only after all retries fail.
        Runnable fetchSkus = new FetchSkusRunnable(this, fetchCallback, subsCopy, inAppCopy, oldCopy);

        boolean shouldFetchAgain = shouldRefetchSkus();
        boolean needsRetry = shouldRetrySkus();

        // Neither a first fetch nor a retry is due, so the previous names are put back and only
        // the details are refreshed.
        if (!shouldFetchAgain && !needsRetry) {
            Logger.info("BGNPurchaseModule", "fetchSkus() called but skus were already fetched in the interval. Proceeding with sku details.");
            synchronized (clientLock) {
                // Add back previous skus.
                inAppSkus.addAll(inAppCopy);
                subscriptionSkus.addAll(subsCopy);
                oldSkus.addAll(oldCopy);

                // Clear copied lists to not create unnecessary garbage.
                inAppCopy.clear();
                subsCopy.clear();
                oldCopy.clear();
            }

            PurchaseManager.fetchSkuDetails(application);

            TraceUtils.end("fetchSkus");
            fetchCallback.finish();
        } else if (blockingFetch) {
            // A private monitor for this call; fetchSkusWithRetry calls notifyAll on it after a
            // successful remote apply or after the retries run out.
            final Object lock = new Object();
            getTaskExecutor().submit(true, new Runnable() {
                @Override
                public void run() {
                    fetchSkusWithRetry(application, lock, 0, fetchSkus, fetchCallback);
                }
            });

            synchronized (lock) {
                try {
                    // Interruption is ignored, and the callback then finishes as if the wait had
                    // ended normally.
                    lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            TraceUtils.end("fetchSkus");
            fetchCallback.finish();
        } else {
            // Non-blocking mode runs the fetch on this thread and leaves finishing the callback to
            // the runnable.
            fetchSkus.run();
        }
    }

    /**
     * Attempts are numbered from 0, so values 0 to 3 try Remote Config and 4 gives up: the final
     * runnable runs and the waiter is woken. Work only starts when remoteConfig is null, which
     * logSkuFetchFailure ensures before each retry.
     */
    final void fetchSkusWithRetry(final Application application, final Object lock, final int currentRetry, Runnable finalRunnable, ThrowableSource fallback) {
        if (currentRetry > 3) {
            logSkuFetchFailure("Failed to fetch skus: total try count reached.", null);
            finalRunnable.run();

            synchronized (lock) {
                lock.notifyAll();
            }

            return;
        }

        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.n();

            // The current SkuInfo objects act as defaults, so keys the service does not return
            // fall back to the builder's values.
            Map<String, Object> defaultSkus = new HashMap<>();
            defaultSkus.put("short_sku", shortSku);
            defaultSkus.put("mid_sku", midSku);
            defaultSkus.put("long_sku", longSku);
            defaultSkus.put("lifetime_sku", lifetimeSku);
            defaultSkus.put("trial_sku", trialSku);

            if (CollectionUtils.isDebug()) {
                // Debug builds apply the settings first and continue in
                // RemoteConfigSettingsListener, which receives the same defaults, lock and retry
                // state.
                remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().e(3600L).c())
                        .addOnCompleteListener(getTaskExecutor().getExecutor(), new RemoteConfigSettingsListener(this, defaultSkus, application, lock, currentRetry, finalRunnable, fallback));
            } else {
                remoteConfig.setDefaultsAsync(defaultSkus);
                // On success the fetched values go through collectRemoteConfigValues into
                // applyRemoteSkus, and the waiter is woken at once, before the apply task has run
                // on the executor.
                remoteConfig.k().addOnCompleteListener(getTaskExecutor().getExecutor(), new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            applyRemoteSkus(application, collectRemoteConfigValues(remoteConfig.l()));

                            synchronized (lock) {
                                lock.notifyAll();
                            }

                            return;
                        }

                        // A failure logs the task's exception, drops the instance and recurses
                        // with the next attempt number on the executor thread.
                        logSkuFetchFailure(null, task);
                        fetchSkusWithRetry(application, lock, currentRetry + 1, finalRunnable, fallback);
                    }
                });
            }
        }
    }

    /**
     * Passes the failed task's exception to the logger when there is one, otherwise null.
     */
    final void logSkuFetchFailure(String message, @Nullable Task<?> failedTask) {
        Logger.exception("BGNPurchaseModule", message, failedTask != null ? failedTask.getException() : null);

        // Drop the instance so that a retry creates it again.
        remoteConfig = null;
    }

    /**
     * Clearing both flags makes areSkuDetailsReady false until the next successful queries.
     */
    private void resetSkuFlags() {
        subsDetailsReady.set(false);
        inAppDetailsReady.set(false);
    }

    @Override
    public void fetchSkuDetails(@NonNull ThrowableSource onSkuDetailsFetched) {
        if (CollectionUtils.isMainThread()) {
            getTaskExecutor().submit(true, () -> fetchSkuDetailsAsync(onSkuDetailsFetched));
            return;
        }

        TraceUtils.begin("fetchSkuDetails");

        try {
            // Nothing is missing, so the callback finishes at once and the stored details are
            // kept.
            if (!hasMissingSkuDetails()) {
                Logger.debug("BGNPurchaseModule", "The sku details are already updated, not fetching again.");
                onSkuDetailsFetched.finish();
                return;
            }

            if (isBillingClientReady()) {
                CollectionUtils.acceptLocked(skuDetailsBySku, Map::clear);
                resetSkuFlags();

                // Called after the details were cleared, so its own missing-details check passes
                // and the sets are rebuilt from skuInfoByFlag.
                populateSkuSets();

                final List<String> skus, inapps;

                // Both name lists are copied under clientLock, so a concurrent sku update cannot
                // change them while the queries are built.
                synchronized (clientLock) {
                    skus = NonEmptyStrings.nonEmptyList(subscriptionSkus);
                    inapps = NonEmptyStrings.nonEmptyList(inAppSkus);
                }

                // Skip the queries that have no skus.
                boolean shouldQuerySkus;
                boolean shouldQueryInApp;
                shouldQuerySkus = skus.size() > 0;
                shouldQueryInApp = inapps.size() > 0;

                // A kind with no names counts as fetched before any query starts; for example, a
                // build with only a lifetime sku has subsSkusFetched true at once.
                subsSkusFetched.set(!shouldQuerySkus);
                inAppSkusFetched.set(!shouldQueryInApp);

                // Query in-app products
                if (shouldQueryInApp) {
                    runWithClient(client -> queryInAppSkuDetails(inapps, onSkuDetailsFetched, client));
                } else {
                    inAppDetailsReady.set(true);
                }

                // Query subscriptions
                if (shouldQuerySkus) {
                    runWithClient(client -> querySubsSkuDetails(skus, onSkuDetailsFetched, client));
                } else {
                    subsDetailsReady.set(true);
                }

                // Wait for skus to be fetched.
                if (!areSkusFetched()) {
                    synchronized (skuLock) {
                        if (!areSkusFetched()) {
                            try {
                                skuLock.wait(15_000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                }

                // Reached after the wait, whether or not both queries finished within 15 seconds.
                onSkuDetailsFetched.finish();
            } else {
                // The callback goes onto the executor's schedule so it still runs after the
                // reconnect attempt is started.
                reinitializeBillingClient();
                getTaskExecutor().schedule(false, onSkuDetailsFetched);
            }
        } finally {
            TraceUtils.end("fetchSkuDetails");
        }
    }

    /**
     * Stores every received details object under its d() key. Once both kinds count as fetched, it
     * finishes the callback, dispatches purchases-ready, marks details updated and wakes the
     * waiting fetchSkuDetails.
     */
    private void onSkuDetailsFetched(List<String> expectedSkus, List<SkuDetails> receivedSkus, ThrowableSource onSkuDetailsFetched) {
        Logger.debug("BGNPurchaseModule", "Sku details fetched. Expected size: " + NonEmptyStrings.countNonEmpty(expectedSkus.toArray(new String[0])) + ", original size: " + receivedSkus.size());
        for (SkuDetails details : receivedSkus) {
            CollectionUtils.acceptLocked(skuDetailsBySku, map -> putSkuDetails(details, map));
        }

        if (areSkusFetched()) {
            if (onSkuDetailsFetched != null) {
                onSkuDetailsFetched.finish();
            }

            PurchaseManager.dispatchPurchasesReady();

            // Update all the sku details.
            PurchaseManager.setSkuDetailsUpdated(true);
            synchronized (skuLock) {
                skuLock.notifyAll();
            }
        }
    }

    @Override
    public boolean areSkuDetailsReady() {
        boolean hasDetails;
        synchronized (skuDetailsBySku) {
            hasDetails = skuDetailsBySku.size() > 0;
        }
        return hasDetails && subsDetailsReady.get() && inAppDetailsReady.get();
    }

    @Override
    public void ensureConnected() {
        if (!isInitialized()) {
            initialize(true);
        } else if (!isBillingClientReady()) {
            reinitializeBillingClient();
        }
    }

    @Override
    public void endConnection() {
        endBillingClientConnection(false);
    }

    @Override
    public void queryPurchases(@NonNull ThrowableSource callback) {
        TraceUtils.begin("queryPurchases");

        try {
            // Ignore if client is not ready to process this request.
            if (!isBillingClientReady()) {
                // Starts a reconnect and schedules the callback, since no purchases can be read
                // without a ready client.
                reinitializeBillingClient();
                getTaskExecutor().schedule(false, callback);
                return;
            }

            if (CollectionUtils.isMainThread()) {
                getTaskExecutor().submit(true, () -> queryPurchasesAsync(callback));
                return;
            }

            // If skus are not correct, re-fetch these.
            if (!skusUpToDate.get() && shouldRefetchSkus()) {
                TraceUtils.begin("queryPurchases-waitSkus-notCorrect");

                try {
                    ThrowableSource skusDelayTask = getTaskExecutor().findTask(2);

                    if (skusDelayTask != null && getTaskExecutor().isScheduled(skusDelayTask) && !CollectionUtils.isSynchronousMode()) {
                        // Run the pending task now.
                        skusDelayTask.run();
                    } else if (!CollectionUtils.isSynchronousMode()) {
                        PurchaseManager.startHistoryTask(application);
                    } else {
                        getTaskExecutor().submit(false, callback);
                        return;
                    }
                } finally {
                    TraceUtils.end("queryPurchases-waitSkus-notCorrect");
                }
            } else if (shouldRetrySkus()) {
                skusUpToDate.set(false);
            } else if (hasMissingSkus()) {
                // Try to fetch skus in case one of the required skus is missing.
                boolean shouldFetchAgain = shouldRefetchSkus();

                if (shouldFetchAgain) {
                    TraceUtils.begin("queryPurchases-waitSkus-again");

                    try {
                        Logger.warn("BGNPurchaseModule", "Found some not defined necessary skus. Re-creating lifecycle and will continue query purchases afterwards.");
                        ThrowableSource skusDelayTask = getTaskExecutor().findTask(2);

                        if (skusDelayTask != null && getTaskExecutor().isScheduled(skusDelayTask) && !CollectionUtils.isSynchronousMode()) {
                            // Run the pending task now.
                            skusDelayTask.run();
                        } else if (!CollectionUtils.isSynchronousMode()) {
                            // The details and their ready flags are cleared, and the callback is
                            // rescheduled to run after the restarted history task.
                            CollectionUtils.acceptLocked(skuDetailsBySku, Map::clear);
                            resetSkuFlags();
                            getTaskExecutor().reschedule(false, callback);

                            PurchaseManager.startHistoryTask(application);
                        } else {
                            getTaskExecutor().submit(false, () -> resetAndQueryPurchases(callback));
                            return;
                        }
                    } finally {
                        TraceUtils.end("queryPurchases-waitSkus-again");
                    }
                } else {
                    Logger.warn("BGNPurchaseModule", "Timeout was not completed, skipping querying for skus.");
                }
            } else if (hasMissingSkuDetails()) {
                // If the sku details are outdated, refresh these.
                TraceUtils.begin("queryPurchases-waitSkuDetails");

                try {
                    Logger.warn("BGNPurchaseModule", "Found some not defined necessary sku details. Fetching sku details again and will continue query purchases.");
                    // Details are missing: a scheduled task found under id 0 runs now; otherwise a
                    // new details fetch starts with the callback rescheduled after it, and
                    // synchronous mode instead submits resetAndFetchSkuDetails and returns.
                    ThrowableSource skusDelayTask = getTaskExecutor().findTask(0);

                    if (skusDelayTask != null && getTaskExecutor().isScheduled(skusDelayTask) && !CollectionUtils.isSynchronousMode()) {
                        TraceUtils.begin("queryPurchases-waitSkuDetails-task");

                        try {
                            skusDelayTask.run();
                        } finally {
                            TraceUtils.end("queryPurchases-waitSkuDetails-task");
                        }
                    } else if (!CollectionUtils.isSynchronousMode()) {
                        // The fetch clears the details and their flags itself when it runs. Clearing
                        // them here could drop the details a fetch still running has just put, while
                        // the new fetch is refused until that one ends.
                        getTaskExecutor().reschedule(false, callback);

                        PurchaseManager.fetchSkuDetails(application);
                    } else {
                        getTaskExecutor().submit(false, () -> resetAndFetchSkuDetails(callback));
                        return;
                    }
                } finally {
                    TraceUtils.end("queryPurchases-waitSkuDetails");
                }
            }

            ValueSource<Purchase.PurchasesResult> queriedSubs = new ValueSource<>();
            ValueSource<Purchase.PurchasesResult> queriedInApp = new ValueSource<>();

            TraceUtils.begin("queryPurchases-acquire");
            BillingClient activeClient;

            // The reference is read once under clientLock and used afterwards without the lock, so
            // a concurrent reconnect does not swap clients partway through both queries.
            synchronized (clientLock) {
                // Reference to the billing client.
                activeClient = this.billingClient;
            }

            TraceUtils.end("queryPurchases-acquire");

            if (activeClient != null) {
                // Query subscription purchases.
                TraceUtils.begin("queryPurchases-subs");

                try {
                    // A result whose c() is not 0 ends the call here, before the in-app query is
                    // made.
                    if (!queryPurchaseResult(activeClient, "subs", queriedSubs)) {
                        return;
                    }
                } finally {
                    TraceUtils.end("queryPurchases-subs");
                }

                TraceUtils.begin("queryPurchases-inapp");

                try {
                    if (!queryPurchaseResult(activeClient, "inapp", queriedInApp)) {
                        return;
                    }
                } finally {
                    TraceUtils.end("queryPurchases-inapp");
                }

                TraceUtils.begin("queryPurchases-getResults");

                List<Purchase> refreshedSubs, refreshedInApps;

                try {
                    // Fetch result
                    final Purchase.PurchasesResult resultSubs = queriedSubs.getOrDefault(null);
                    final Purchase.PurchasesResult resultInApp = queriedInApp.getOrDefault(null);

                    // The client may have disconnected during the queries, in which case the
                    // results are not processed.
                    if (!isBillingClientReady())
                        return;

                    if (resultSubs.c() != 0 || resultSubs.b() == null)
                        return;

                    // Keep only unique items.
                    refreshedSubs = new ArrayList<>(new HashSet<>(resultSubs.b()));

                    if (resultInApp.c() != 0 || resultInApp.b() == null)
                        return;

                    // Keep only unique items.
                    refreshedInApps = new ArrayList<>(new HashSet<>(resultInApp.b()));
                } finally {
                    TraceUtils.end("queryPurchases-getResults");
                }

                TraceUtils.begin("queryPurchases-processResults");

                try {
                    CollectionUtils.removeDuplicates(refreshedSubs, (first, second) -> first.a().equals(second.a()));
                    CollectionUtils.removeDuplicates(refreshedInApps, (first, second) -> first.a().equals(second.a()));
                    // After deduplication only the latest purchase is kept in each list, and the
                    // paused and debug-canceled filters then apply to subscriptions only.
                    PurchaseManager.keepLatestPurchase(refreshedSubs);
                    PurchaseManager.keepLatestPurchase(refreshedInApps);

                    PurchaseManager.removePausedPurchase(refreshedSubs);

                    PurchaseManager.removeDebugCanceled(application, refreshedSubs);

                    webService.recoverPurchases(application, refreshedSubs);

                    BGNBackupAgent.addSubscriptions(refreshedSubs);

                    // Finding no purchases while skus are configured clears stored purchase data,
                    // unless a backup restore is running.
                    if (refreshedInApps.size() == 0 && refreshedSubs.size() == 0 && hasAnySkus()) {
                        if (!BGNBackupAgent.isRestoring()) {
                            PurchaseManager.clearPurchaseData(application);
                        }
                    }

                    // Check if any of the new purchases are not acknowledged and acknowledge these.
                    boolean successAcknowledge = PurchaseManager.removePendingPurchases(refreshedSubs);
                    // The compound assignment evaluates both calls, so pending in-app purchases
                    // are removed even when the subscription call already returned true.
                    successAcknowledge |= PurchaseManager.removePendingPurchases(refreshedInApps);

                    // Thanks message
                    if (successAcknowledge) {
                        PurchaseManager.showToast(application, R.string.purchase_acknowledged);
                    }

                    // Separated Handle purchase calls
                    handleTypedPurchases(refreshedSubs, "SUBS");
                    handleTypedPurchases(refreshedInApps, "INAPP");

                    PurchaseManager.retainCachedPurchases(refreshedSubs, refreshedInApps);
                    PurchaseManager.addCachedPurchases(refreshedSubs, refreshedInApps);

                    BGNBackupAgent.addProductIds(refreshedSubs);

                    // Removing expired purchases runs later on the executor, off this thread.
                    getTaskExecutor().submit(true, () -> persistPurchases(refreshedSubs));
                } finally {
                    TraceUtils.end("queryPurchases-processResults");
                }

                boolean usingBackup = BGNBackupAgent.isRestoring();

                // Without required skus and in-app names only subscriptions are tracked. Otherwise
                // a restore is requested when needsRestore is set and no backup restore runs,
                // subscriptions are tracked when there are no in-app purchases, and any other case
                // requests a restore unless a backup restore runs. For example, one in-app
                // purchase, needsRestore false and no backup restore end in the last branch.
                if (requiredSkus.length <= 0 && inAppSkus.size() <= 0) {
                    trackSubscriptions(application, refreshedSubs, true);
                } else if (needsRestore.get() && !usingBackup) {
                    PurchaseManager.setRestoreRequired(true);
                    PurchaseManager.dispatchUpdated(false, true);
                    PurchaseManager.dispatchNewPurchaseDetected();
                } else if (refreshedInApps.size() <= 0 && !needsRestore.get()) {
                    trackSubscriptions(application, refreshedSubs, true);
                } else if (!usingBackup) {
                    PurchaseManager.setRestoreRequired(true);
                    PurchaseManager.dispatchUpdated(false, true);
                    PurchaseManager.dispatchNewPurchaseDetected();
                }

                purchasesQueried.set(true);
            }
        } finally {
            callback.finish();

            TraceUtils.end("queryPurchases");
        }
    }

    /**
     * Runs under clientLock; with no client nothing is queried and the callback is never invoked.
     */
    private void queryPurchasesAndNotify(@Nullable ThrowableSource callback) {
        runWithClient(client -> queryPurchasesForSubs(callback, client));
    }

    /**
     * The listener receives the callback, so the caller is notified from that listener's results.
     */
    private void queryPurchasesForSubs(ThrowableSource callback, BillingClient client) {
        client.f("subs", new PurchaseHistoryListener(this, callback));
    }

    @Override
    public boolean hasPurchasesInClient() {
        if (CollectionUtils.isMainThread()) {
            return false;
        }

        if (!isBillingClientReady()) {
            return false;
        }

        ValueSource<Boolean> hasAnyPurchase = new ValueSource<>(false);
        ValueSource<Purchase.PurchasesResult> queryResultSubs, queryResultInApp;
        queryResultSubs = new ValueSource<>();
        queryResultInApp = new ValueSource<>();

        final Object lock = new Object();

        // Runnable executed when both of the queries are processed.
        Runnable completeCallback = () -> {
            // A result that never arrived counts as having no purchases.
            boolean hasPurchasesFromResultSubs = DialogWindowHelper.of(queryResultSubs.get()).map(PurchaseManager2::hasSubscriptionPurchases).orElse(false);
            boolean hasPurchasesFromResultInApp = DialogWindowHelper.of(queryResultInApp.get()).map(PurchaseManager2::hasInAppPurchases).orElse(false);

            hasAnyPurchase.set(hasPurchasesFromResultSubs || hasPurchasesFromResultInApp);

            synchronized (lock) {
                lock.notifyAll();
            }
        };

        try {
            runWithClient(activeClient -> queryAllPurchases(lock, queryResultSubs, queryResultInApp, completeCallback, activeClient));
        } catch (Exception e) {
            if (CollectionUtils.isDebug())
                Logger.exception("BGNPurchaseModule", "Failed to query purchases.", e);

            synchronized (lock) {
                lock.notifyAll();
            }
        }

        synchronized (lock) {
            // The thread waits only when neither result has arrived yet, and the check runs under
            // the same lock the result handlers use.
            if (!queryResultSubs.isSet() && !queryResultInApp.isSet()) {
                try {
                    lock.wait(10_000);
                } catch (InterruptedException e) {
                    // An interrupted wait reports no purchases.
                    hasAnyPurchase.set(false);
                }
            }
        }

        return hasAnyPurchase.get();
    }

    /**
     * Both results are handed to the executor, so the handlers run off the client's callback
     * thread.
     */
    private void queryAllPurchases(Object lock, ValueSource<Purchase.PurchasesResult> queryResultSubs, ValueSource<Purchase.PurchasesResult> queryResultInApp, Runnable completeCallback, BillingClient activeClient) {
        ValueSource<Boolean> callbackInvoked = new ValueSource<>(false);
        activeClient.h("subs", (billingResult, list) -> getTaskExecutor().execute(() -> onSubsPurchasesUpdated(lock, queryResultSubs, queryResultInApp, callbackInvoked, completeCallback, billingResult, list)));

        // Query in app purchases.
        activeClient.h("inapp", (billingResult, list) -> getTaskExecutor().execute(() -> onInAppPurchasesUpdated(lock, queryResultInApp, queryResultSubs, callbackInvoked, completeCallback, billingResult, list)));
    }

    /**
     * Stores the in-app result under the shared lock; if the subscription result is already there,
     * compareAndSet lets only one of the two handlers run completeCallback.
     */
    private static void onInAppPurchasesUpdated(Object lock, ValueSource<Purchase.PurchasesResult> queryResultInApp, ValueSource<Purchase.PurchasesResult> queryResultSubs, ValueSource<Boolean> callbackInvoked, Runnable completeCallback, BillingResult billingResult, List<Purchase> list) {
        synchronized (lock) {
            // Supply result
            queryResultInApp.set(new Purchase.PurchasesResult(billingResult, list));
        }

        // Check for the other result.
        if (queryResultSubs.isSet() && callbackInvoked.compareAndSet(false, true)) {
            completeCallback.run();
        }
    }

    /**
     * Mirror of the in-app handler; because each handler stores its own result before checking the
     * other, at least one handler sees both results.
     */
    private static void onSubsPurchasesUpdated(Object lock, ValueSource<Purchase.PurchasesResult> queryResultSubs, ValueSource<Purchase.PurchasesResult> queryResultInApp, ValueSource<Boolean> callbackInvoked, Runnable completeCallback, BillingResult billingResult, List<Purchase> list) {
        synchronized (lock) {
            // Provide subscriptions result
            queryResultSubs.set(new Purchase.PurchasesResult(billingResult, list));
        }

        // Check for the other result.
        if (queryResultInApp.isSet() && callbackInvoked.compareAndSet(false, true)) {
            completeCallback.run();
        }
    }

    /**
     * Determines whether the subscription query result holds any purchases.
     *
     * @param result The result returned from query subscription purchases.
     * @return <code>true</code> if the query succeeded and purchases are populated.
     */
    private static Boolean hasSubscriptionPurchases(Purchase.PurchasesResult result) {
        return result.a().b() == 0 && result.b() != null && result.b().size() > 0;
    }

    // With the same logic above, determines that there are in app purchases.
    private static Boolean hasInAppPurchases(Purchase.PurchasesResult result) {
        return result.a().b() == 0 && result.b() != null && result.b().size() > 0;
    }

    /**
     * Runs on the executor from queryPurchases with the deduplicated subscription list.
     */
    private void persistPurchases(List<Purchase> purchases) {
        webService.removeExpiredPurchases(application, purchases);
    }

    @Override
    public SubscriptionPurchase getSubscriptionInfo(Purchase purchase) {
        return webService.getCachedResponse(purchase);
    }

    /**
     * Runs on the executor. Non-null values rename the existing SkuInfo objects in place, so
     * entries in skuInfoByFlag refer to the new names. The names are added to the sets and flag
     * map, empty names are pruned, the fetch time is recorded and a details fetch starts.
     */
    final void applyRemoteSkus(Application application, Map<String, Object> remoteSkuMap) {
        getTaskExecutor().submit(false, new Runnable() {
            @Override
            public void run() {
                String shortSkuString = (String) remoteSkuMap.get("short_sku");
                String midSkuString = (String) remoteSkuMap.get("mid_sku");
                String longSkuString = (String) remoteSkuMap.get("long_sku");
                String lifetimeSkuString = (String) remoteSkuMap.get("lifetime_sku");
                String trialSkuString = (String) remoteSkuMap.get("trial_sku");

                if (shortSkuString != null) {
                    shortSku.setName(shortSkuString);
                }

                if (midSkuString != null) {
                    midSku.setName(midSkuString);
                }

                if (longSkuString != null) {
                    longSku.setName(longSkuString);
                }

                if (trialSkuString != null) {
                    trialSku.setName(trialSkuString);
                }

                if (lifetimeSkuString != null) {
                    lifetimeSku.setName(lifetimeSkuString);
                }

                // When reached through fetchSkus, the sets were emptied before the fetch began, so
                // these additions refill them rather than stack on older names.
                synchronized (clientLock) {
                    // Update all skus here.
                    subscriptionSkus.addAll(new ArrayList<>(Arrays.asList(shortSku.getName(), midSku.getName(), longSku.getName(), trialSku.getName())));
                    inAppSkus.add(lifetimeSku.getName());

                    putSkuInfo(1, shortSku);
                    putSkuInfo(2, midSku);
                    putSkuInfo(4, longSku);
                    putSkuInfo(16, trialSku);
                    putSkuInfo(8, lifetimeSku);

                    // Remove empty skus.
                    removeEmptyStrings(inAppSkus, subscriptionSkus);
                }

                Logger.debug("BGNPurchaseModule", "Skus fetched, dumping: " + shortSkuString + "\n" + midSkuString + "\n" + longSkuString + "\n" + trialSkuString);

                // Missing names leave skusUpToDate false; with the fetch time just recorded,
                // shouldRefetchSkus turns true again 60 seconds later.
                if (hasMissingSkus()) {
                    Logger.warn("BGNPurchaseModule", "Web service returned missing skus. Will try to fetch after a minute.");
                    skusUpToDate.set(false);

                    markSkuFetchTime();
                } else {
                    skusUpToDate.set(true);
                    markSkuFetchTime();
                }

                PurchaseManager.fetchSkuDetails(application);
            }
        });
    }

    /**
     * Runs on the executor. It reads SkuInfo objects and an optional old-sku list from the map,
     * keeps the current object for any key that is null, and marks the skus as up to date only
     * when none is missing and blockingFetch is off.
     */
    final void applyRemoteSkusLegacy(Application application, Map<String, Object> skuMap) {
        getTaskExecutor().submit(false, new Runnable() {
            @Override
            public void run() {
                SkuInfo shortSkuInfo = (SkuInfo) skuMap.get("short");
                SkuInfo midSkuInfo = (SkuInfo) skuMap.get("mid");
                SkuInfo longSkuInfo = (SkuInfo) skuMap.get("long");
                SkuInfo lifetimeSkuInfo = (SkuInfo) skuMap.get("lifetime");
                SkuInfo trialSkuInfo = (SkuInfo) skuMap.get("trial");
                List<String> oldSkuNames = (List<String>) skuMap.get("old_skus");

                // A missing old-sku list becomes empty, so updateSkuInfo still rebuilds the other
                // sets.
                if (oldSkuNames == null) {
                    oldSkuNames = Collections.emptyList();
                }

                // Update all skus here.
                updateSkuInfo(shortSkuInfo, midSkuInfo, longSkuInfo, trialSkuInfo, lifetimeSkuInfo, oldSkuNames);

                Logger.debug("BGNPurchaseModule", "Skus fetched, dumping: " + shortSkuInfo + "\n" + midSkuInfo + "\n" + longSkuInfo + "\n" + trialSkuInfo);

                if (hasMissingSkus()) {
                    Logger.warn("BGNPurchaseModule", "Web service returned missing skus. Will try to fetch after a minute.");
                    skusUpToDate.set(false);
                } else {
                    skusUpToDate.set(!blockingFetch);
                }

                markSkuFetchTime();
                PurchaseManager.fetchSkuDetails(application);

                // Show debug backup system warning.
                if (CollectionUtils.isDebug() && subscriptionSkus.size() > 0 && (!BGNBackupAgent.isBackupEnabled() || !BGNBackupAgent.isAppFlagSet())) {
                    Logger.error("BGNPurchaseModule", CollectionUtils.format("Backup configuration is not properly setup, are you sure you don't want to include a backup system with subscriptions?\nbackupRequired: %1$s, allowBackupEnabled: %2$s", BGNBackupAgent.isBackupEnabled(), BGNBackupAgent.isAppFlagSet()));
                }
            }
        });
    }

    // Called while holding clientLock.
    private void putSkuInfo(int skuFlag, SkuInfo skuInfo) {
        if (skuInfo != null && !TextUtils.isEmpty(skuInfo.getName())) {
            skuInfoByFlag.put(skuFlag, skuInfo);
        }
    }

    /**
     * Replaces each current SkuInfo only when the argument is non-null, then rebuilds the name
     * sets and the flag map under clientLock and prunes empty names.
     */
    private void updateSkuInfo(SkuInfo shortSkuArg, SkuInfo midSkuArg, SkuInfo longSkuArg, SkuInfo trialSkuArg, SkuInfo lifetimeSkuArg, Collection<String> oldSkusArg) {
        if (shortSkuArg != null)
            shortSku = shortSkuArg;

        if (midSkuArg != null)
            midSku = midSkuArg;

        if (longSkuArg != null)
            longSku = longSkuArg;

        if (trialSkuArg != null)
            trialSku = trialSkuArg;

        if (lifetimeSkuArg != null)
            lifetimeSku = lifetimeSkuArg;

        synchronized (clientLock) {
            // Update sku lists.
            subscriptionSkus.addAll(new ArrayList<>(Arrays.asList(shortSku.getName(), midSku.getName(), longSku.getName(), trialSku.getName())));
            inAppSkus.add(lifetimeSku.getName());

            if (oldSkusArg != null) {
                oldSkus.removeAll(oldSkusArg);
                oldSkus.addAll(oldSkusArg);
            }

            putSkuInfo(1, shortSku);
            putSkuInfo(2, midSku);
            putSkuInfo(4, longSku);
            putSkuInfo(16, trialSku);
            putSkuInfo(8, lifetimeSku);

            // Remove empty skus.
            removeEmptyStrings(inAppSkus, subscriptionSkus, oldSkus);
        }
    }

    /**
     * The message text is logged only in debug builds. The snapshot collections are added back and
     * then cleared, the fetch time is recorded and skusUpToDate is set to false, so a refetch
     * becomes due after 60 seconds while details are fetched for the names still known.
     */
    final void useFallbackSkus(String message, @Nullable Throwable throwable, Collection<String> subsSkusArg, Collection<String> inAppSkusArg, Collection<String> oldSkusArg) {
        Logger.exception("BGNPurchaseModule", "Failure while fetching subscriptionSkus from server, using fallback subscriptionSkus. Message: " + (!CollectionUtils.isDebug() || TextUtils.isEmpty(message) ? "" : message), throwable);
        updateSkuInfo(shortSku, midSku, longSku, trialSku, lifetimeSku, oldSkus);

        synchronized (clientLock) {
            subscriptionSkus.addAll(subsSkusArg);
            inAppSkus.addAll(inAppSkusArg);
            oldSkus.addAll(oldSkusArg);

            inAppSkusArg.clear();
            subsSkusArg.clear();
            oldSkusArg.clear();

            removeEmptyStrings(inAppSkus, subscriptionSkus, oldSkus);
        }

        markSkuFetchTime();
        skusUpToDate.set(false);
        PurchaseManager.fetchSkuDetails(application);
    }

    private void markSkuFetchTime() {
        lastSkuFetchTime.set(SystemClock.elapsedRealtime());
    }

    /**
     * Only acts when details are missing and no sku name is missing; it adds each flag's name to
     * the in-app or subscription set through addSkuToSet.
     */
    private void populateSkuSets() {
        if (!hasMissingSkuDetails() || hasMissingSkus()) {
            return;
        }

        synchronized (clientLock) {
            CollectionUtils.forEachEntrySafe(skuInfoByFlag, this::addSkuToSet);
        }
    }

    /**
     * The consumer runs synchronously on the calling thread with clientLock held, and is skipped
     * when there is no client.
     */
    final void runWithClient(@NonNull CollectionUtils.Consumer<BillingClient> client) {
        CollectionUtils.runSafe(() -> runWithClientNoFallback(client));
    }

    private void runWithClientNoFallback(CollectionUtils.Consumer<BillingClient> client) {
        runWithClientOrElse(client, null);
    }

    private void runWithClientOrElse(@NonNull CollectionUtils.Consumer<BillingClient> client, @Nullable Runnable action) {
        CollectionUtils.runSafe(() -> runWithClientSafe(client, action));
    }

    /**
     * Holding clientLock while the consumer runs means billingClient cannot be replaced or set to
     * null mid-call, since those writes take the same lock.
     */
    private void runWithClientSafe(CollectionUtils.Consumer<BillingClient> client, Runnable action) {
        synchronized (clientLock) {
            BillingClient activeClient = this.billingClient;
            if (activeClient != null) {
                client.accept(activeClient);
            } else if (action != null) {
                action.run();
            }
        }
    }

    /**
     * False before the first fetch (time 0) and with hardcoded skus. For example, a release build
     * that last fetched at 100,000 ms returns true from 400,001 ms, since 300,001 exceeds 300,000.
     */
    private boolean shouldRetrySkus() {
        return !hardcodedSkus && lastSkuFetchTime.get() > 0 && (SystemClock.elapsedRealtime() - lastSkuFetchTime.get()) > SKU_REFRESH_INTERVAL_MS;
    }

    /**
     * Requires a remote pass in progress and names not up to date, then either no fetch yet or at
     * least 60,000 ms since the last one; a fetch at 50,000 ms allows another from 110,000 ms.
     */
    private boolean shouldRefetchSkus() {
        return !hardcodedSkus && fetchingSkus.get() && !skusUpToDate.get() && (lastSkuFetchTime.get() == 0 || SystemClock.elapsedRealtime() >= lastSkuFetchTime.get() + 60000);
    }

    /**
     * One purchase is checked for a grace period, several are checked together, and none triggers
     * the inactive-status check; purchase listeners are notified in each case. runAsync chooses
     * how the executor runs the task.
     */
    private void trackSubscriptions(Context context, List<Purchase> purchaseList, boolean runAsync) {
        getTaskExecutor().submit(runAsync, new ThrowableSource(1005) {
            @Override
            public void execute() {
                TraceUtils.begin("trackSubscriptions");

                try {
                    if (purchaseList.size() > 0) {
                        if (purchaseList.size() == 1) {
                            checkGracePeriods(purchaseList);
                        } else {
                            // Several purchases are checked together.
                            checkMultiplePurchases(purchaseList);
                        }
                    } else {
                        checkInactiveSubscriptions(context);
                    }

                    PurchaseManager.dispatchNewPurchaseDetected();
                } finally {
                    TraceUtils.end("trackSubscriptions");
                }
            }
        });
    }

    /**
     * Queries the given names with type "inapp"; the result is handled in onInAppPurchasesQueried.
     */
    private void queryInAppSkuDetails(List<String> sku, ThrowableSource onSkuDetailsFetched, BillingClient client) {
        client.i(SkuDetailsParams.c()
                        .b(sku)
                        .c("inapp")
                        .a(),
                (billingResult, skuDetails) -> onInAppPurchasesQueried(sku, onSkuDetailsFetched, billingResult, skuDetails));
    }

    private void onInAppPurchasesQueried(List<String> sku, ThrowableSource onSkuDetailsFetched, BillingResult billingResult, List<SkuDetails> skuDetails1) {
        // Once a query of this pass succeeds the flag stays true; only resetSkuFlags clears it.
        inAppDetailsReady.set(inAppDetailsReady.get() || billingResult.b() == 0);

        handleSkuDetailsResult(billingResult, sku, skuDetails1, onSkuDetailsFetched);
    }

    /**
     * A non-zero b() or a null list is logged and dropped: nothing is stored and fetchSkuDetails
     * is not woken, so it resumes after its 15 second timeout.
     */
    private void handleSkuDetailsResult(BillingResult billingResult, List<String> sku, List<SkuDetails> skuDetails1, ThrowableSource onSkuDetailsFetched) {
        if (billingResult.b() != 0 || skuDetails1 == null) {
            Logger.warn("BGNPurchaseModule", "Error while fetching sku details. Code: " + billingResult.b() + ", message: " + billingResult.a());
            return;
        }

        onSkuDetailsFetched(sku, skuDetails1, onSkuDetailsFetched);
    }

    private void querySubsSkuDetails(List<String> sku, ThrowableSource onSkuDetailsFetched, BillingClient client) {
        client.i(SkuDetailsParams.c()
                        .b(sku)
                        .c("subs")
                        .a(),
                (billingResult, skuDetails) -> onSubsSkuDetailsQueried(sku, onSkuDetailsFetched, billingResult, skuDetails));
    }

    /**
     * The subscription query counts as fetched even when it failed; only success also marks its
     * details ready.
     */
    private void onSubsSkuDetailsQueried(List<String> sku, ThrowableSource onSkuDetailsFetched, BillingResult billingResult, List<SkuDetails> skuDetails1) {
        subsSkusFetched.set(true);
        subsDetailsReady.set(subsDetailsReady.get() || billingResult.b() == 0);

        handleSkuDetailsResult(billingResult, sku, skuDetails1, onSkuDetailsFetched);
    }

    /**
     * The client's g() result is stored for the caller even when invalid; the return value tells
     * whether its c() is 0.
     */
    private boolean queryPurchaseResult(BillingClient client, String skuType, ValueSource<Purchase.PurchasesResult> result) {
        ValueSource<Boolean> responseValid = new ValueSource<>(false);

        result.set(client.g(skuType));
        responseValid.set(result.get().c() == 0);
        return responseValid.get();
    }

    /**
     * Before initialize, everything counts as missing. A flag is checked only when all its bits
     * are in skuFlags: with skuFlags 20, flag 1 gives 20 & 1 = 0 and is skipped, while 4 and 16
     * are checked. skuFlags 0 means nothing is required.
     */
    private boolean hasMissingSkuDetails() {
        if (!isInitialized()) {
            return true;
        }

        boolean hasMissingSkuDetails = false;

        if (skuFlags != 0) {
            for (int skuFlag : SkuFlags.allFlags()) {
                // If the client has a specific sku flag.
                int hasSpecificSku = skuFlags & skuFlag;

                if (hasSpecificSku != skuFlag)
                    continue;

                // Check its details.
                if (!hasSkuDetailsForFlag(hasSpecificSku)) {
                    hasMissingSkuDetails = true;
                    break;
                }
            }
        }

        return hasMissingSkuDetails;
    }

    /**
     * Same flag walk as hasMissingSkuDetails, but it only needs a SkuInfo entry for each
     * configured flag.
     */
    private boolean hasMissingSkus() {
        if (!isInitialized()) {
            return true;
        }

        boolean hasMissingSkus = false;

        if (skuFlags != 0) {
            for (int skuFlag : SkuFlags.allFlags()) {
                // If the client has a specific sku flag.
                int hasSpecificSku = skuFlags & skuFlag;

                if (hasSpecificSku != skuFlag)
                    continue;

                // Check its sku info.
                if (!hasSkuInfoForFlag(hasSpecificSku)) {
                    hasMissingSkus = true;
                    break;
                }
            }
        }

        return hasMissingSkus;
    }

    /**
     * Returns null when the SkuInfo is null or no details are stored under its name.
     */
    private SkuDetails findSkuDetails(SkuInfo skuInfo) {
        return DialogWindowHelper.of(skuInfo).map(SkuInfo::getName)
                .map(this::findSkuDetailsByName)
                .orElse(null);
    }

    private SkuDetails findSkuDetailsByName(String skuString) {
        // The lookup runs under the map's lock, with null as the default result.
        return CollectionUtils.applyLocked(skuDetailsBySku, null, map -> getSkuFromMap(skuString, map));
    }

    private static SkuDetails getSkuFromMap(String sku, Map<String, SkuDetails> skuDetailsMap) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Returns an empty string when the flag has no SkuInfo.
     */
    private String getSkuString(SkuInfo skuInfo) {
        return DialogWindowHelper.of(skuInfo)
                .map(SkuInfo::getName)
                .orElse("");
    }

    @Override
    public void clearCache() {
        webService.clearCaches();
    }

    /**
     * These wrappers re-enter the public methods from an executor thread, where the main-thread
     * check fails and the real work runs.
     */
    private void fetchSkuDetailsAsync(ThrowableSource onSkuDetailsFetched) {
        fetchSkuDetails(onSkuDetailsFetched);
    }

    private void fetchSkusAsync(ThrowableSource fetchCallback) {
        fetchSkus(fetchCallback);
    }

    private void queryPurchasesAsync(ThrowableSource callback) {
        queryPurchases(callback);
    }

    void runWithClientAsync(CollectionUtils.Consumer<BillingClient> client) {
        runWithClientAsyncFallback(client, null);
    }

    /**
     * Queues a task that queues the locked call again, so the consumer runs on the executor after
     * two hand-offs, under clientLock.
     */
    final void runWithClientAsyncNoFallback(@NonNull CollectionUtils.Consumer<BillingClient> client) {
        getTaskExecutor().execute(() -> runWithClientAsync(client));
    }

    private void runWithClientAsyncFallback(@NonNull CollectionUtils.Consumer<BillingClient> client, @Nullable Runnable action) {
        getTaskExecutor().execute(() -> runWithClientLocked(client, action));
    }

    /**
     * Same locking as runWithClientSafe, but used for consumers already moved onto the executor.
     */
    private void runWithClientLocked(CollectionUtils.Consumer<BillingClient> client, Runnable action) {
        synchronized (clientLock) {
            BillingClient activeClient = this.billingClient;
            if (activeClient != null) {
                client.accept(activeClient);
            } else if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Passes a BillingConnectionListener that holds this manager and the application to the
     * client's j method.
     */
    private void setupPurchaseListener(Application application, BillingClient client) {
        client.j(new BillingConnectionListener(this, application));
    }

    @Override
    @NonNull
    public Application getApplication() {
        return application;
    }

    @Override
    public void setUp() {
        initialize(false);
    }

    @Override
    public boolean isReady() {
        return isBillingClientReady() && areSkusReady();
    }

    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Loads preferences first. Unless forced, an initialized and connected manager is left alone.
     * The initialized flag is set before reconnecting because isBillingClientReady and the
     * hasMissing checks return early while it is false; a startup task then starts the history
     * task and checks the connection.
     */
    private void initialize(boolean forceExecute) {
        initSettings(application);

        if (!forceExecute && isInitialized() && isConnected()) {
            if (CollectionUtils.isDebug())
                Logger.debug("BGNPurchaseModule", "Client is already initialized, skipping initialization again.");
            return;
        }

        initialized.set(true);

        reinitializeBillingClient();
        getTaskExecutor().submit(false, new ThrowableSource(1000) {
            @Override
            public void execute() {
                TraceUtils.begin("BGNPurchasesManager-startup-module");

                PurchaseManager.startHistoryTask(application);
                ensureConnected();

                if (CollectionUtils.isDebug()) {
                    TraceUtils.end("BGNPurchasesManager-startup-module");
                }
            }
        });
    }

    private void initSettings(Application application) {
        PurchaseManager.getPreferences(application);
    }

    /**
     * compareAndSet makes concurrent calls after the first return at once. The executor task
     * clears the flag if the client turned out to be ready; otherwise it calls
     * endBillingClientConnection(true), builds a new client under clientLock and connects it.
     */
    final void reinitializeBillingClient() {
        // We are already reinitializing the client.
        if (!reinitializing.compareAndSet(false, true))
            return;

        if (CollectionUtils.isDebug()) {
            Logger.verbose("BGNPurchaseModule", "Reinitialize billing client called.", new Throwable());
        }

        getTaskExecutor().submit(true, new ThrowableSource(1004) {
            @Override
            public void execute() {
                if (isBillingClientReady())
                    reinitializing.set(false);
                else {
                    Logger.debug("BGNPurchaseModule", "reinitializeBillingClient called, initializing connection again.");

                    endBillingClientConnection(true);

                    synchronized (clientLock) {
                        billingClient = createBillingClient(application);
                    }

                    connectBillingClient(application);
                }
            }
        });
    }

    @Override
    public void markPurchaseHandled(Purchase purchase) {
        // Drops the tracker's state for this purchase.
        webService.forgetPurchase(purchase);
    }

    @NonNull
    @Override
    public List<String> getInAppSkus() {
        return Collections.unmodifiableList(new ArrayList<>(inAppSkus));
    }

    @NonNull
    @Override
    public List<String> getSubscriptionSkus() {
        return Collections.unmodifiableList(new ArrayList<>(subscriptionSkus));
    }

    @Override
    public boolean shouldFetchSkus() {
        return shouldRetrySkus() || shouldRefetchSkus();
    }

    @Override
    @Nullable
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsBySku.get(sku);
    }

    @Override
    public String getSku(int skuFlag) {
        if (!ArrayUtils.contains(SkuFlags.allFlags(), skuFlag))
            throw new IllegalArgumentException("Unknown sku flag value: " + skuFlag);

        return getSkuString(skuInfoByFlag.get(skuFlag));
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    /**
     * Null arguments are ignored; otherwise acknowledgement runs later as a scheduled executor
     * task.
     */
    final void acknowledgePurchase(Purchase purchase, AckResponseListener callback) {
        if (purchase != null && callback != null) {
            getTaskExecutor().schedule(false, new AcknowledgePurchaseTask(this, purchase, callback));
        }
    }

    @NonNull
    @Override
    public TaskExecutor getTaskExecutor() {
        return taskExecutor == null ? NoOpTaskExecutor.getInstance(application) : taskExecutor;
    }

    /**
     * Marks a reconnect as pending and then attaches the connection listener on the executor under
     * clientLock. Only a failure while handing off the task clears reinitializing here.
     */
    private void connectBillingClient(Application application) {
        try {
            reconnectPending.set(true);
            connecting.set(false);

            runWithClientAsyncNoFallback(client -> setupPurchaseListener(application, client));
        } catch (Exception e) {
            reinitializing.set(false);
            Logger.debug("BGNPurchaseModule", "Exception while acquiring billing client and trying to initialize it.");
        }
    }

    /**
     * Returns while a restore runs or an end task is already scheduled. While a reconnect is in
     * progress, a forced call with the client not ready returns, and any other call schedules
     * itself to try again later. Otherwise it builds the end task and runs it now or schedules it.
     */
    final void endBillingClientConnection(boolean forceRun) {
        Throwable initialThrowable = CollectionUtils.isDebug() ? new Throwable() : null;

        // Quit now if a restore is in progress or the end connection task is scheduled.
        if (PurchaseManager.isRestoreInProgress() || getTaskExecutor().isScheduled(endConnectionTask))
            return;

        if (reinitializing.get()) {
            if (forceRun && !isBillingClientReady()) {
                Logger.debug("BGNPurchaseModule", "endBillingClientConnection called while the client is not ready and initializing, attempted to reinitialize multiple times. Returning early.");
                return;
            }

            getTaskExecutor().schedule(false, new ThrowableSource(initialThrowable) {
                @Override
                public void execute() {
                    // Try to end again...
                    if (!PurchaseManager.isRestoreInProgress())
                        endBillingClientConnection(forceRun);
                }
            });
            return;
        }

        endConnectionTask = new ThrowableSource(1007) {
            // Runs inside runWithClientLocked, which already holds clientLock; Java monitors are
            // reentrant, so the nested synchronized block below does not block.
            private void endAndRelease(BillingClient client) {
                // End connection and nullify billing client.
                try {
                    // Exceptions from the client's b() call are logged, and the reference is still
                    // set to null afterwards.
                    client.b();

                    if (CollectionUtils.isDebug()) {
                        Logger.verbose("BGNPurchaseModule", "Ended billing client connection.", getCreationStack());
                    }
                } catch (Exception e) {
                    Logger.exception("BGNPurchaseModule", "Failed to end billing client connection.", CollectionUtils.cleanThrowable(e));
                }

                synchronized (clientLock) {
                    billingClient = null;
                }

                // Both flags are cleared only after the reference is null, so a new reinitialize
                // cannot start against the client being released.
                reinitializing.set(false);
                connecting.set(false);

                Logger.verbose("BGNPurchaseModule", "Nullified billing client.", getCreationStack());
            }

            @Override
            public void execute() {
                reconnectPending.set(false);
                runWithClientAsyncNoFallback(this::endAndRelease);
            }
        };

        if (forceRun) {
            // Even the forced path only calls execute() now; the client is still released later on
            // the executor.
            endConnectionTask.execute();
        } else {
            getTaskExecutor().schedule(false, endConnectionTask);
        }
    }

    /**
     * Uses the first element of the purchase's g() list.
     */
    final boolean isInAppPurchase(Purchase purchase) {
        return isInAppSku(purchase.g().get(0));
    }

    /**
     * Both kinds must be marked fetched; fetchSkuDetails sets a kind to true up front when it has
     * no names.
     */
    private boolean areSkusFetched() {
        return subsSkusFetched.get() && inAppSkusFetched.get();
    }

    /**
     * Fragment.isAdded() tells whether the dialog is attached to an activity.
     */
    final boolean isDialogShowing() {
        Fragment dialog = this.verifyDialog;
        return dialog != null && dialog.isAdded();
    }

    private static void showErrorDialogFor(BGNVerifyDialog dialog, Application application) {
        // Show a toast if the dialog could not show the message.
        if (dialog == null || !dialog.showMessage(R.string.purchase_failed, false)) {
            PurchaseManager.showToast(application, R.string.purchase_failed);
        }
    }

    /**
     * Pending purchases are removed from the list in place before any decision. Purchases that
     * remain are handled on the executor. If all were removed, the "not completed" message shows;
     * if the list was empty to begin with, the failure message shows. For example, 2 purchases
     * that are both removed give originalSize 2 and size 0.
     */
    final void processPurchases(List<Purchase> purchaseList, BGNVerifyDialog dialog) {
        int originalSize = purchaseList.size();
        BGNPendingSubscriptionWorker.scheduleWorker(application);

        PurchaseManager.removePendingPurchases(purchaseList);

        if (purchaseList.size() > 0) {
            getTaskExecutor().execute(() -> handlePurchases(purchaseList, dialog));
        } else if (originalSize > 0) {
            getTaskExecutor().runOnMainThread(() -> showRestoreFailureDialog(dialog));
        } else {
            getTaskExecutor().runOnMainThread(() -> showPurchaseErrorDialog(dialog));
        }
    }

    private void showPurchaseErrorDialog(BGNVerifyDialog dialog) {
        if (dialog == null || !dialog.showMessage(R.string.purchase_failed, false)) {
            PurchaseManager.showToast(application, R.string.purchase_failed);
        }
    }

    public static Builder newBuilder(Application application) {
        return new Builder(application);
    }

    @Override
    protected void finalize() throws Throwable {
        trackedSkus.clear();
        pendingPurchases.clear();
        webService.clearCaches();
        taskExecutor.destroy();
        skuDetailsBySku.clear();
        skuInfoByFlag.clear();
        inAppSkus.clear();
        subscriptionSkus.clear();
        super.finalize();
    }

    /**
     * Collects names and options; each setter shown sets its flag bit only for a non-empty name.
     * For example, setLongSku("x") and setTrialSku("y") give flags 4 | 16 = 20.
     */
    public static class Builder {
        private int flags = 0;
        private boolean blockingFetch = false;
        private boolean hardcodedSkus = false;
        private String shortSku = "", midSku = "", longSku = "", lifetimeSku = "", trialSku = "";
        private String[] requiredSkus = new String[0];

        private final Application application;

        public Builder(Application application) {
            this.application = application;
            // CollectionUtils is initialized with the application as soon as the builder exists,
            // before any manager is built.
            CollectionUtils.initialize(application);
        }

        /**
         * A null or empty name leaves flags unchanged, since TextUtils.isEmpty is true for both.
         */
        private void addFlag(String sku, int flag) {
            if (!TextUtils.isEmpty(sku)) {
                flags |= flag;
            }
        }

        @CheckResult
        public Builder setLongSku(String longSku) {
            this.longSku = longSku;
            addFlag(longSku, 4);
            return this;
        }

        @CheckResult
        public Builder setTrialSku(String trialSku) {
            this.trialSku = trialSku;
            addFlag(trialSku, 16);
            return this;
        }

        public PurchaseManager2 build() {
            return new PurchaseManager2(application, flags, blockingFetch, hardcodedSkus, shortSku, midSku, longSku, lifetimeSku, trialSku, requiredSkus);
        }

        @CheckResult
        public Builder enableDebugMode() {
            hardcodedSkus = CollectionUtils.isDebug() || GameLibrary.isDebugBuild();
            return this;
        }
    }
}
