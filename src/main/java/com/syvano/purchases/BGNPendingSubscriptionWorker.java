/*
 * Runs a periodic background job that brings up the shared PurchaseManager billing client, asks it
 * to query purchases, and then waits until the manager reports that all acknowledgements are
 * finished or a time limit passes. scheduleWorker enqueues the job with the request from
 * getRequest. doWork registers this worker as acknowledgement and state listener before the query,
 * then blocks on mLock. The callbacks signal it through mLock and isSuccessfullyCompleted, and
 * onError sets isAnyFailedToVerify so the run ends in retry. After the wait, clearResources
 * unregisters the worker and tears the client down only when no other listener remains.
 */
package com.syvano.purchases;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.analytics.CrashlyticsLogger;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import billing.WindowFocusFragment;

import app.billing.PurchaseListener;

import app.util2.CollectionUtils;
import app.util2.Logger;

/**
 * Kept from shrinking and limited to the library group; WorkManager builds workers by reflection
 * from the class name, so the two-argument constructor has to stay.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class BGNPendingSubscriptionWorker extends Worker implements PurchaseListener, WindowFocusFragment {
    /**
     * Preference key set after the first execute event is sent; from then on neither the execute
     * event nor the release-build schedule event is sent again.
     */
    private static final String WORKER_EVENT_RECORDED = "worker_event_recorded";
    private static final String TAG = "BGNPendingSubWorker";

    public static final String UNIQUE_WORK_NAME = "BGNPendingSubscriptionWorker";
    /**
     * Release period in hours and also the initial delay in minutes, since getRequest uses the
     * same 3 for both.
     */
    private static final long WAIT_TIME = 3;
    /**
     * Upper bound for doWork's wait on mLock outside debuggable builds.
     */
    private static final long LOCK_WAIT_TIME = 300000L; // 5 minutes in milliseconds
    /**
     * Debug period in minutes; doubled to 30 seconds for the debug initial delay.
     */
    private static final long WAIT_TIME_DEBUG = 15L;
    /**
     * Linear backoff base, read as seconds in debug builds and as minutes in release builds.
     */
    private static final long RETRY_WORKER_TIME = 15L;
    /**
     * Used instead of LOCK_WAIT_TIME when the app info carries FLAG_DEBUGGABLE.
     */
    private final static long LOCK_WAIT_TIME_DEBUG = 60000L; // 1 minute

    /**
     * Monitor that doWork waits on and onAllAcknowledgementsFinished notifies.
     */
    private final Object mLock = new Object();
    /**
     * Set only by onAllAcknowledgementsFinished when no failure was seen, and it decides between
     * success and retry.
     */
    private final AtomicBoolean isSuccessfullyCompleted = new AtomicBoolean(false);
    /**
     * Set by onError or a timeout, and it keeps the success flag from being set.
     */
    private boolean isAnyFailedToVerify = false;
    /**
     * Set on timeout; from then on every listener callback returns at once, so late events from
     * the shared manager change nothing.
     */
    private boolean isFailed = false;

    public BGNPendingSubscriptionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues the periodic job on a task run through CollectionUtils.runTask. A null context
     * returns silently, and a call from a non-main process goes ahead only if one of the other two
     * process checks passes. Debuggable builds use REPLACE, so each call resets the schedule with
     * the current request. Release builds use KEEP, so an existing schedule and its timing are
     * left alone.
     */
    public static void scheduleWorker(@NonNull final Context context) {
        if (context == null) return;
        if (!CollectionUtils.isMainProcess(context) && !CollectionUtils.isProviderRegistered(context, InitializationProvider.class) && !PurchaseManager.isSubprocessPrevented(context)) {
            Logger.debug(TAG, "scheduleWorker has called from a sub-process and initialization is not permitted. Returning.");
            return;
        }
        CollectionUtils.runTask(false, () -> {
            // Ignore failures, e.g. when WorkManager is already initialized.
            try {
                WorkManager.initialize(context, new Configuration.Builder().build());
            } catch (Exception ignored) {
            }
            final WorkManager workManager;
            try {
                // Without an instance there is nothing to enqueue, so the task ends quietly.
                workManager = WorkManager.getInstance(context);
            } catch (Exception e) {
                return;
            }

            Logger.info(TAG, "Scheduling pending subscription worker.");
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Debuggable builds send the schedule event on every call; release builds stop once
            // the worker's first run has set WORKER_EVENT_RECORDED.
            if (CollectionUtils.isDebuggable()) {
                if (!defaultSharedPreferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                    defaultSharedPreferences.edit().remove(WORKER_EVENT_RECORDED).apply();
                }

                BGNAnalytics.event(context, "pending_sub_worker_schedule").send();
            } else if (!defaultSharedPreferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                BGNAnalytics.event(context, "pending_sub_worker_schedule").send();
            }

            // Enqueue the periodic work
            workManager.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, CollectionUtils.isDebuggable() ?
                            ExistingPeriodicWorkPolicy.REPLACE :
                            ExistingPeriodicWorkPolicy.KEEP,
                    getRequest());
        });
    }

    /**
     * Both variants need a connected network and use linear backoff, so a retried run waits the
     * base, then twice the base, and so on (15, 30, 45 minutes in release). Debug builds run every
     * 15 minutes after a 30 second start delay; release builds run every 3 hours after a 3 minute
     * delay.
     */
    private static PeriodicWorkRequest getRequest() {
        if (CollectionUtils.isDebuggable()) {
            return new PeriodicWorkRequest.Builder(
                    BGNPendingSubscriptionWorker.class,
                    WAIT_TIME_DEBUG, TimeUnit.MINUTES) // called every 15 minutes
                    .setInitialDelay(2 * WAIT_TIME_DEBUG, TimeUnit.SECONDS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                            RETRY_WORKER_TIME,
                            TimeUnit.SECONDS)
                    .build();
        } else {
            return new PeriodicWorkRequest.Builder(
                    BGNPendingSubscriptionWorker.class,
                    WAIT_TIME, TimeUnit.HOURS) // called every 3 hours
                    .setInitialDelay(WAIT_TIME, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.LINEAR,
                            RETRY_WORKER_TIME,
                            TimeUnit.MINUTES)
                    .build();
        }
    }

    /**
     * The lint suppression covers the synchronous commit below, which runs on the worker's
     * background thread.
     */
    @SuppressLint("ApplySharedPref")
    @NonNull
    @Override
    public Result doWork() {
        // Add trace log
        Logger.info(TAG, "Executing subscription worker.");

        // The manager needs an Application; any other context ends the run with failure and a
        // logged exception.
        if (getApplicationContext() instanceof Application) {
            Logger.debug(TAG, "Calling purchases manager for initialization.");
            // Cleared before the listeners are registered, so only a callback from this run can
            // set it.
            isSuccessfullyCompleted.set(false);
            Application app = (Application) getApplicationContext();
            CollectionUtils.initDebuggableFlag(app);

            // Disable toasting dialogs
            PurchaseManager.showToasts = false;

            // Listeners are added before initialisation and the query, so a quick callback cannot
            // fire before this worker is listening.
            PurchaseManager.addAcknowledgementListener(this);
            PurchaseManager.addStateListener(this);
            PurchaseManager.initializeClient(app);
            // The purchases query is what verifies and acknowledges the pending purchases and fires
            // onAllAcknowledgementsFinished.
            PurchaseManager.requestQueryPurchases(app, true, null);

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);

            // The first execution sends a one-off event, and commit writes the flag synchronously
            // so it survives even if the process ends right after.
            if (!defaultSharedPreferences.getBoolean(WORKER_EVENT_RECORDED, false)) {
                BGNAnalytics.event(app, "pending_sub_worker_execute").send();
                defaultSharedPreferences.edit().putBoolean(WORKER_EVENT_RECORDED, true).commit();
            }

            // Wait here in order to return success when processing is done.
            long lockWaitTime = LOCK_WAIT_TIME;

            try {
                // Reads the debuggable flag straight from the app info; if that throws, the 5
                // minute release bound stays.
                boolean isDebugMode = (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                if (isDebugMode) lockWaitTime = LOCK_WAIT_TIME_DEBUG;
            } catch (Exception ignored) {
            }

            long debugStart = SystemClock.elapsedRealtime();
            // Checked before and again inside the lock, so a finish signal that came earlier skips
            // the wait instead of blocking for the full time. wait releases mLock, so the callback
            // can take it and notify. An interrupt only logs and falls through to the checks
            // below.
            if (!isSuccessfullyCompleted.get()) {
                synchronized (mLock) {
                    if (!isSuccessfullyCompleted.get()) {
                        try {
                            mLock.wait(lockWaitTime);
                        } catch (InterruptedException e) {
                            Logger.warnWithCause(TAG, "Worker interrupted. Releasing connections and returning retry.", CollectionUtils.toException(e));
                        }
                    }
                }
            }
            // Elapsed time tells a timeout apart from a notify: reaching the bound (for example
            // 300000 ms in release) marks the run failed, which also silences later callbacks.
            long elapsedTime = SystemClock.elapsedRealtime() - debugStart;
            Logger.debug(TAG, "Processed pending purchases. Elapsed time: " + getFormattedElapsedTime(elapsedTime));

            if (elapsedTime >= lockWaitTime) {
                markAsFailed();
                Logger.debug(TAG, "Will retry this process in another time.");
            }

            // Listeners are removed and toasts are restored whether the run succeeded or not.
            clearResources();

            // Success comes only when the finish callback arrived with no error; a timeout or any
            // onError gives retry, which WorkManager schedules with the linear backoff.
            if (isSuccessfullyCompleted.get()) {
                return Result.success();
            } else {
                return Result.retry();
            }
        } else {
            String errorMessage = "Application context is not an instance of Application. " +
                    "Instead, class is < " + getApplicationContext().getClass() + ">. " +
                    "Subscription worker cannot work, returning failure.";
            Logger.error(TAG, errorMessage);
            CrashlyticsLogger.logException(new IllegalArgumentException(errorMessage));

            // Holds the worker for up to 5 seconds before it returns failure; an interrupt only
            // logs.
            synchronized (mLock) {
                try {
                    mLock.wait(5000); // 5 seconds
                } catch (InterruptedException ignored) {
                    Logger.error(TAG, "Worker interrupted.");
                }
            }
            return Result.failure();
        }
    }

    /**
     * Clears success and sets both failure flags, so a late onAllAcknowledgementsFinished can
     * neither mark success nor do anything at all.
     */
    private void markAsFailed() {
        isSuccessfullyCompleted.set(false);
        isAnyFailedToVerify = true;
        isFailed = true;
    }

    /**
     * Works on shared static state: toasts are turned back on regardless of their earlier value.
     * The client is disconnected, its cache cleared and its state reset only when no listener
     * remains, so another user of the manager keeps its connection.
     */
    private void clearResources() {
        // Resume toasting dialogs
        PurchaseManager.showToasts = true;

        PurchaseManager.removeStateListener(this);
        PurchaseManager.removeAcknowledgementListener(this);
        if (!PurchaseManager.hasActiveListeners()) {
            PurchaseManager.disconnectClient();
            PurchaseManager.clearClientCache();
            PurchaseManager.resetState();
        }
    }

    /**
     * Splits milliseconds into hours modulo 24, minutes, seconds and milliseconds; 65432 ms gives
     * 00:01:05.432, and a full day wraps the hours back to 00.
     */
    private String getFormattedElapsedTime(long elapsedTime) {
        TimeUnit millis = TimeUnit.MILLISECONDS;
        long hours = millis.toHours(elapsedTime) % 24;
        long minutes = millis.toMinutes(elapsedTime) % 60;
        long seconds = millis.toSeconds(elapsedTime) % 60;
        long millisRemaining = elapsedTime % 1000;
        // Format as 00:00:00.000
        return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hours, minutes, seconds, millisRemaining);
    }

    @Override
    public void onAcknowledgementStarted(int acknowledgementsCount) {
        // Like every callback here, it is ignored once the run has timed out.
        if (isFailed) return;

        if (CollectionUtils.isDebuggable()) {
            Logger.debug(TAG, "Acknowledgement process started from worker. Count: " + acknowledgementsCount);
        }
    }

    @Override
    public void onAllAcknowledgementsFinished() {
        if (isFailed) return;
        Logger.debug(TAG, "All acknowledgements are finished, releasing worker.");
        if (!isAnyFailedToVerify) {
            // Mark as finished only when no purchases have failed.
            isSuccessfullyCompleted.set(true);
        }

        // Notifies even when a failure kept the success flag clear, so doWork wakes early and
        // returns retry.
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    @Override
    public void onError(@Nullable Purchase failedPurchase, int errorCode, @Nullable String errorMessage, @Nullable Exception cause) {
        if (isFailed) return;
        Logger.errorWithCause(TAG, "Error while trying to acknowledge purchase. Code: " + errorCode +
        ", message: " + errorMessage, CollectionUtils.isDebuggable() ? cause : null);

        // Event names come from the message with spaces turned into underscores, so "token
        // expired" becomes Error_worker_token_expired; with no message, the error code goes into
        // the name.
        if (!TextUtils.isEmpty(errorMessage)) {
            BGNAnalytics.event(getApplicationContext(), "Error_worker_" + errorMessage.replaceAll(" ", "_")).send();
        } else {
            BGNAnalytics.event(getApplicationContext(), "Error while trying to acknowledge purchase. Code: " + errorCode).send();
        }
        // Any error makes this run a retry, because the finish callback then leaves the success
        // flag clear.
        isAnyFailedToVerify = true;
    }

    @Override
    public void onPurchaseAcknowledged(@Nullable Purchase purchase) {
        if (isFailed) return;
        Logger.debug(TAG, CollectionUtils.isDebuggable() ? "Purchase is acknowledged. Purchase details: " + purchase :
                "Purchase is acknowledged.");
        // The event name ends with the first element of purchase.g(), or with nothing when the
        // purchase is null.
        BGNAnalytics.event(getApplicationContext(), "purchase_acknowledged_" + (purchase == null ? "" :
                                                                                    purchase.g().get(0))).send();
    }

    @Override
    public void onPurchaseNotAcknowledged(@Nullable Purchase purchase) {
        if (isFailed) return;
        Logger.debug(TAG, CollectionUtils.isDebuggable() ? "Purchase is not acknowledged. Details: " + purchase :
                "Purchase is not acknowledged.");
    }

    @Override
    public void onPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String errorMessage) {
        if (isFailed) return;
        Logger.debug(TAG, CollectionUtils.isDebuggable() ? "Purchase is not verified. Purchase details: " + purchase :
                "Purchase is not verified.");
    }

    @Override
    public void onPurchaseVerified(@Nullable Purchase purchase) {
        if (isFailed) return;
        Logger.debug(TAG, CollectionUtils.isDebuggable() ? "Purchase is verified. Purchase details: " + purchase :
                "Purchase is verified.");
        // Named the same way as in onPurchaseAcknowledged, under the purchase_verified_ prefix.
        BGNAnalytics.event(getApplicationContext(), "purchase_verified_" + (purchase == null ? "" :
                                                                                       purchase.g().get(0))).send();
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> properSkuDetails) {
        if (isFailed) return;
        Logger.debug(TAG, "Purchases are ready. Size: " + properSkuDetails.size());
    }

    @Override
    public void onPurchasesUpdated() {
        if (isFailed) return;
        // isPremiumUnlocked is read once for the log and again for the event name, for example
        // purchase_updated_with_true.
        Logger.debug(TAG, "Purchases updated. Has sub: " + PurchaseManager.isPremiumUnlocked());
        BGNAnalytics.event(getApplicationContext(), "purchase_updated_with_" + PurchaseManager.isPremiumUnlocked()).send();
    }
}
