/*
 * Verifies store purchases against a web service, caches the subscription details it returns,
 * turns them into a SubscriptionPlan state, and publishes that state through
 * PurchaseManager.dispatchSubscriptionStatus. Every server call uses a blocking Retrofit
 * execute(), so the public entry points hand work to CollectionUtils.runAsync, and
 * processVerification posts its listener callbacks back with CollectionUtils.runOnMainThread.
 * Verified responses are kept in in-memory maps with deadlines on the SystemClock.elapsedRealtime
 * clock. BGNBackupAgent keeps lists of subscriptions and product ids that later history and
 * inactive-purchase queries read. Verifications that never reached the server are stored as a Gson
 * JSON list in PurchaseManager preferences and replayed by recoverPurchases. The running flag and
 * the lock stop recoverPurchases and processPurchaseHistory from overlapping with themselves.
 */
package com.syvano.purchases;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.syvano.manifest.backupagent.BGNBackupAgent;
import com.syvano.webservice.responses.ExpiryInfo;
import com.syvano.webservice.responses.SkuListResponse;
import com.syvano.webservice.responses.SubscriptionPurchase;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.premium.ListenerHelper;
import app.premium.PurchaseResultHandler;
import billing.SubscriptionPlan;

import org.json.JSONException;

import app.billing.SubscriptionStatus;

import retrofit2.Response;

import app.util2.Logger;
import app.util2.CollectionUtils;
import app.util2.HttpBodyUtils;

import api.ApiClientFactory;
import api.GsonHolder;
import api.PurchaseApi;
import api.ServiceFactory;

import model.PurchaseInfo;

public class PurchaseTracker {
    /**
     * Deadline per purchase on the elapsedRealtime clock, set by cacheResponse; getCachedResponse
     * treats a missing or passed deadline as a cache miss.
     */
    private final Map<Purchase, Long> expiryTimes = new HashMap<>();
    /**
     * Responses whose remaining validity was positive when cached; read only through
     * getCachedResponse, and dropped by forgetPurchase and clearCaches.
     */
    private final Map<Purchase, SubscriptionPurchase> activeResponses = new HashMap<>();
    /**
     * Responses that were already expired when cached; getCachedResponse removes an entry here
     * once the same purchase has a valid deadline again.
     */
    private final Map<Purchase, SubscriptionPurchase> expiredResponses = new HashMap<>();
    /**
     * Next time, on the elapsedRealtime clock, at which a purchase.a() value may be checked again
     * by removeExpiredPurchases; isRetryDue clears an entry once that time is reached.
     */
    private final Map<String, Long> retryTimes = new HashMap<>();
    /**
     * purchase.a() values for which the server returned no expiry records; isPendingSku uses this
     * set so that shouldIgnore skips them.
     */
    private final Set<String> unverifiedSkus = new HashSet<>();
    /**
     * purchase.a() values known to be expired; removeExpiredPurchases masks these out without
     * asking the server, and cacheResponse adds or removes values as responses arrive.
     */
    private final Set<String> expiredSkus = new HashSet<>();
    private final Application app;
    /**
     * Set while recoverPurchases runs so that a second call returns at once instead of replaying
     * the pending list twice.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Taken with tryLock in processPurchaseHistory, so an overlapping call skips its work instead
     * of waiting.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Package-private, so instances come from code in this package; the Application supplies the
     * package name sent with every verify request.
     */
    PurchaseTracker(Application app) {
        this.app = app;
    }

    /**
     * These static helpers let each lambda posted to the main thread stay a single call; the
     * acknowledged case reports the purchase as neither a test nor a trial.
     */
    private static void notifyAcknowledged(PurchaseVerifyListener listener, Purchase purchase) {
        listener.onPurchaseVerified(purchase, false, false);
    }

    private static void notifyRetryFailed(PurchaseVerifyListener listener, Exception e, PurchaseInfo pi) {
        listener.onRetryRequired(e, pi);
    }

    private static void notifyVerified(PurchaseVerifyListener listener, Purchase purchase, boolean isTest, boolean isTrial) {
        listener.onPurchaseVerified(purchase, isTest, isTrial);
    }

    private static void notifyNotVerified(PurchaseVerifyListener listener, Purchase purchase) {
        listener.onPurchaseNotVerified(purchase, "IDs did not match between local and remote.");
    }

    private static void notifyNullBody(PurchaseVerifyListener listener) {
        listener.onRequestFailed(new NullPointerException("Response body returned null from server."));
    }

    private static void notifyNotVerifiedBadRequest(PurchaseVerifyListener listener, Purchase purchase) {
        listener.onPurchaseNotVerified(purchase, "Purchase was not verified due to server or developer API error after receiving code: 400");
    }


    /**
     * The status code and response.message() are passed on with a fixed prefix, whatever the error
     * body holds.
     */
    private static void reportHttpError(PurchaseVerifyListener listener, Response<?> response) {
        listener.onServerError(response.code(), "Error body is null. Message: " + response.message());
    }

    /**
     * Runs on a worker thread and blocks on the network. Each result reaches the listener through
     * exactly one main-thread callback: acknowledged, retry, verified, not verified, null body, or
     * server error.
     */
    private void processVerification(Purchase purchase, PurchaseVerifyListener listener, PurchaseInfo pi) {
        // When PurchaseManager.isValidPurchase accepts the purchase, no request is made at all.
        if (PurchaseManager.isValidPurchase(purchase)) {
            // A false return is treated as an interrupted wait: the listener then hears nothing,
            // and debuggable builds only log an error.
            if (CollectionUtils.sleepOffMainThread(500)) {
                CollectionUtils.runOnMainThread(() -> notifyAcknowledged(listener, purchase));
            } else {
                if (CollectionUtils.isDebuggable())
                    Logger.error("BGNPurchaseTracker", "Error while sending the response: the target thread has been interrupted.", new Throwable());
            }

            return;
        }

        // A blocking call; the IOException and IllegalArgumentException caught below are the only
        // failures turned into a retry.
        Response<SubscriptionPurchase> response;
        try {
            // Send a verify call to server.
            response = getApiService().verify(pi).execute();
        } catch (IOException | IllegalArgumentException e) {
            Logger.error("BGNPurchaseTracker", "Exception while verifying purchase.", CollectionUtils.toException(e));

            // The purchase is still recorded in the backup subscriptions before the listener is
            // asked to retry with the same PurchaseInfo.
            BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
            CollectionUtils.runOnMainThread(() -> notifyRetryFailed(listener, e, pi));
            return;
        }

        // If response is successful
        if (response.isSuccessful()) {
            SubscriptionPurchase subscriptionPurchase = response.body();
            if (subscriptionPurchase != null) {
                // Purchase type 0 is reported as a test purchase, and payment state 2 as a free
                // trial; null values from the server give false for both.
                boolean isTestPurchase = Integer.valueOf(0).equals(subscriptionPurchase.getPurchaseType());
                boolean isFreeTrial = Integer.valueOf(2).equals(subscriptionPurchase.getPaymentState());
                // Check if they are matching local and remote now
                if (subscriptionPurchase.getOrderId().contains(purchase.a()) || purchase.a().contains(subscriptionPurchase.getOrderId())) {
                    BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
                    // Caching here lets later getCachedResponse calls skip the server until the
                    // computed deadline passes.
                    cacheResponse(purchase, subscriptionPurchase);
                    CollectionUtils.runOnMainThread(() -> notifyVerified(listener, purchase, isTestPurchase, isFreeTrial));
                } else {
                    CollectionUtils.runOnMainThread(() -> notifyNotVerified(listener, purchase));
                }
            } else {
                CollectionUtils.runOnMainThread(() -> notifyNullBody(listener));
            }
        } else {
            // A 400 is reported as a purchase the server rejected; any other failing code goes to
            // onServerError with the HTTP status.
            if (response.code() == 400) {
                // Bad request
                CollectionUtils.runOnMainThread(() -> notifyNotVerifiedBadRequest(listener, purchase));
            } else {
                // Report the status code and the message.
                CollectionUtils.runOnMainThread(() -> reportHttpError(listener, response));
            }
        }
    }

    /**
     * Appends an ExpiryInfo for fetchExpiredRecords and caches the response; a null subPurchase
     * adds nothing. Remaining time is expiry minus the server's current time, so expiry 1000 and
     * current 1500 give -500, which is flagged as expired.
     */
    private void addExpiredRecord(List<ExpiryInfo> accumulator, Purchase purchase, SubscriptionPurchase subPurchase) {
        if (subPurchase != null) {
            long timeToExpiration = subPurchase.getExpiryTimeMillis() - subPurchase.getCurrentTimeMillis();
            boolean isAutoRenewing = subPurchase.isAutoRenewing();
            ExpiryInfo element;
            accumulator.add(element = new ExpiryInfo(
                    purchase.a(),
                    timeToExpiration,
                    timeToExpiration <= 0,
                    isAutoRenewing
            ));
            cacheResponse(purchase, subPurchase);
        }
    }

    /**
     * Maps one server response to a SubscriptionStatus. Most paths fall through to notify the
     * optional listener and dispatch the status; the paused-and-expired path returns early. A null
     * purchase or response returns UNKNOWN without dispatching.
     */
    private SubscriptionStatus resolveState(Purchase purchase, SubscriptionPurchase subPurchase, boolean isRestore, @Nullable StateListener stateListener) {
        if (purchase == null || subPurchase == null) {
            return SubscriptionPlan.UNKNOWN.toStatus(null);
        }

        SubscriptionStatus status = SubscriptionPlan.UNKNOWN.toStatus(purchase);

        // A null payment state becomes -1, which the switch below only logs.
        int paymentState = subPurchase.getPaymentState() != null ? subPurchase.getPaymentState() : -1;
        long expiryTimeMillis = subPurchase.getExpiryTimeMillis();
        // The first branch compares against getExpiryTime(true), while the renewal and trial
        // checks use expiryTimeMillis, so the two values can lead to different branches.
        long originalExpirationDate = subPurchase.getExpiryTime(true);
        long autoResumeTimeMillis = subPurchase.getAutoResumeTimeMillis();
        long currentTimeMillis = subPurchase.getCurrentTimeMillis();

        // Example: current 100000 and expiry 90000 enter this branch. An autoResume of 92000 gives
        // a difference of 8000, which lies in the 0 to 15000 window and takes the paused path; an
        // autoResume of 0 takes the expired path instead.
        if (currentTimeMillis > originalExpirationDate) {
            if (autoResumeTimeMillis != 0 && CollectionUtils.isInRange(currentTimeMillis - autoResumeTimeMillis, 0L, 15000L)) {
                Logger.info("BGNPurchaseTracker", "Possibly expired paused purchase found, will try to get latest information.");
                // Perhaps the subscription is paused and it expired while doing so, in that case,
                // we rely on the server to give us an active subscription that is updated.
                forgetPurchase(purchase);
                PurchaseManager.scheduleQuery(app, 5000, null);
                Logger.info("BGNPurchaseTracker", "Scheduled the query purchases trigger after 5 seconds.");
                // Returning here skips both the state listener and the dispatch at the end of the
                // method.
                return SubscriptionPlan.PAUSED.toStatus(purchase);
            } else {
                List<Purchase> purchaseList = Collections.singletonList(purchase);
                // Previously active subscriptions that have now expired
                status = status.withPlan(SubscriptionPlan.NO_SUBSCRIPTIONS, purchase);

                // The expired purchase is moved from the backup subscriptions list to the backup
                // product ids.
                BGNBackupAgent.removeSubscriptions(purchaseList);
                BGNBackupAgent.addProductIds(purchaseList);
            }
        } else if (subPurchase.isAutoRenewing() && expiryTimeMillis != 0 && currentTimeMillis != 0) {
            // Current subscriptions available
            switch (paymentState) {
                // For example, current 100 with expiry 200 gives GRACE_PERIOD; current 300 with
                // the same expiry gives ACCOUNT_HOLD.
                case 0: // Payment Pending
                    status = (currentTimeMillis < expiryTimeMillis) ? SubscriptionPlan.GRACE_PERIOD.toStatus(purchase) : SubscriptionPlan.ACCOUNT_HOLD.toStatus(purchase);
                    break;
                case 1: // Payment Received
                    // With a nonzero auto-resume time that is already in the past, neither inner
                    // branch runs and the status stays UNKNOWN.
                    if (autoResumeTimeMillis != 0) {
                        if (autoResumeTimeMillis > currentTimeMillis) {
                            // Pause scheduled and will eventually happen...
                            if (expiryTimeMillis < currentTimeMillis) {
                                // It has paused
                                status = SubscriptionPlan.PAUSED.toStatus(purchase);
                            } else {
                                // not paused yet, only scheduled
                                status = SubscriptionPlan.SUBSCRIBED_PAUSE_INITIATED.toStatus(purchase);
                            }
                        }
                    } else if (currentTimeMillis < expiryTimeMillis) {
                        if (autoResumeTimeMillis > currentTimeMillis) {
                            status = SubscriptionPlan.SUBSCRIBED_PAUSE_INITIATED.toStatus(purchase);
                        } else {
                            status = SubscriptionPlan.SUBSCRIBED.toStatus(purchase);
                        }
                    }
                    break;
                // A free trial is decided only by the auto-resume time; expiryTimeMillis is not
                // compared in this case.
                case 2: // Free trial
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        status = SubscriptionPlan.FREE_TRIAL_PAUSE_INITIATED.toStatus(purchase);
                    } else {
                        status = SubscriptionPlan.FREE_TRIAL.toStatus(purchase);
                    }
                    break;
                // The status stays UNKNOWN, but it is still reported to the listener and
                // dispatched below.
                case -1: // No response
                    Logger.warn("BGNPurchaseTracker", "Payment state is -1, meaning it returned null from server. Tracking unsuccessful.");
                    break;
            }
        } else if (!purchase.i()) {
            // Reached only when the renewing branch above did not apply and purchase.i() is false.
            boolean isExpired = currentTimeMillis > expiryTimeMillis;
            // Here not expired counts as canceled: current 100 with expiry 200 gives CANCELED, and
            // current 300 moves on to the cancel-reason and payment checks.
            boolean isCancelled = !isExpired;
            boolean isPaymentPending = paymentState == 0;

            if (isExpired && isPaymentPending) {
                // This has timed out, as payment didn't come in.
                status = SubscriptionPlan.CANCELED_SYSTEM.toStatus(purchase);
            } else {
                // The order of checks matters: cancel reason 1 wins over a received payment, and
                // anything left over is treated as revoked.
                int cancelReason = subPurchase.getCancelReason();

                if (isCancelled) {
                    // Canceled
                    status = status.withPlan(SubscriptionPlan.CANCELED, purchase);
                } else if (cancelReason == 1) {
                    // Canceled by system: payment issue
                    status = status.withPlan(SubscriptionPlan.CANCELED_SYSTEM, purchase);
                } else if (paymentState == 1) {
                    // Has expired because the user has not renewed
                    status = status.withPlan(SubscriptionPlan.EXPIRED, purchase);
                } else {
                    // Revoked
                    status = status.withPlan(SubscriptionPlan.REVOKED, purchase);
                }
            }
        } else {
            // This is the only fallback that changes state, and it also drops the purchase from
            // the backup subscriptions; otherwise the values are only logged and the status stays
            // UNKNOWN.
            if (PurchaseManager.isCanceledFlagActive()) {
                status = status.withPlan(SubscriptionPlan.NO_SUBSCRIPTIONS, purchase);
                List<Purchase> purchaseList = Collections.singletonList(purchase);
                BGNBackupAgent.removeSubscriptions(purchaseList);
            } else {
                Logger.warn("BGNPurchaseTracker", "Purchase cannot be tracked: wrong values returned. " +
                        "Payment state: " + paymentState + ", isAutoRenewing: " + subPurchase.isAutoRenewing() +
                        ", expiryTimeMillis: " + expiryTimeMillis + ", currentTimeMillis: "
                        + currentTimeMillis + ", isExpired: " + (expiryTimeMillis < currentTimeMillis));
            }
        }

        // A restore reports whether payment state is 2. Otherwise grace period and account hold
        // are both derived from payment state 0, so when current equals expiry exactly, both flags
        // are false.
        if (stateListener != null) {
            if (isRestore) {
                stateListener.onPurchaseRestored(purchase, paymentState == 2);
            } else {
                boolean isGracePeriod = paymentState == 0 && currentTimeMillis < expiryTimeMillis;
                boolean isAccountHold = paymentState == 0 && currentTimeMillis > expiryTimeMillis;
                stateListener.onPurchaseState(purchase, isGracePeriod, isAccountHold);
            }
        }

        // Dispatch happens even when the status is still UNKNOWN.
        PurchaseManager.dispatchSubscriptionStatus(status);

        return status;
    }

    /**
     * Combines parallel lists, where entry i of each belongs to the same purchase. One entry is
     * passed to resolveState with no listener, and an empty pair returns NO_SUBSCRIPTIONS without
     * dispatching.
     */
    private SubscriptionStatus resolveStates(List<Purchase> purchases, List<SubscriptionPurchase> subscriptionPurchases) {
        // Unequal lengths mean some purchase has no response, so the result is UNKNOWN with no
        // purchase and nothing is dispatched.
        if (purchases.size() != subscriptionPurchases.size()) {
            return SubscriptionPlan.UNKNOWN.toStatus(null);
        }

        if (purchases.size() == 1) {
            // Use the primary purchase checker
            return resolveState(purchases.get(0), subscriptionPurchases.get(0), false, null);
        } else if (purchases.size() == 0) {
            return SubscriptionPlan.NO_SUBSCRIPTIONS;
        }

        // Each later purchase replaces the plan through withPlan, so the last entry that sets a
        // plan decides the result unless an active one returns early.
        SubscriptionStatus status = SubscriptionPlan.UNKNOWN.toStatus(null);
        List<Purchase> expiredPurchaseList = new ArrayList<>();
        List<Purchase> updateReferencePurchaseList = new ArrayList<>();

        // The counter pairs each response with purchases.get(i) and marks the last element for the
        // NO_SUBSCRIPTIONS choice below.
        int i = 0;
        for (SubscriptionPurchase subPurchase : subscriptionPurchases) {
            Purchase purchase = purchases.get(i);
            int paymentState = subPurchase.getPaymentState() != null ? subPurchase.getPaymentState() : -1;
            long expiryTimeMillis = subPurchase.getExpiryTimeMillis();
            long originalExpirationDate = subPurchase.getExpiryTime(true);
            long autoResumeTimeMillis = subPurchase.getAutoResumeTimeMillis();
            long currentTimeMillis = subPurchase.getCurrentTimeMillis();

            if (currentTimeMillis > originalExpirationDate) {
                if (autoResumeTimeMillis != 0 && CollectionUtils.isInRange(currentTimeMillis - autoResumeTimeMillis, 0L, 15000L)) {
                    Logger.info("BGNPurchaseTracker", "Possibly expired paused purchase found, will try to get latest information.");
                    // Perhaps the subscription is paused and it expired while doing so, in that case,
                    // we rely on the server to give us an active subscription that is updated.
                    forgetPurchase(purchase);
                    PurchaseManager.scheduleQuery(app, 5000, null);
                    Logger.info("BGNPurchaseTracker", "Scheduled the query purchases trigger after 5 seconds.");
                    status = status.withPlan(SubscriptionPlan.PAUSED, purchase);
                } else {
                    // Example with three purchases: expired entries at index 0 or 1 give EXPIRED,
                    // and an expired entry at index 2 gives NO_SUBSCRIPTIONS.
                    if (i == purchases.size() - 1) {
                        status = status.withPlan(SubscriptionPlan.NO_SUBSCRIPTIONS, purchase);
                    } else {
                        status = status.withPlan(SubscriptionPlan.EXPIRED, purchase);
                    }
                    expiredPurchaseList.add(purchase);
                    updateReferencePurchaseList.add(purchase);
                }
            } else if (subPurchase.isAutoRenewing() && expiryTimeMillis != 0 && currentTimeMillis != 0) {
                // Current subscriptions available
                if (paymentState == 1 && currentTimeMillis < expiryTimeMillis) {
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        return SubscriptionPlan.SUBSCRIBED_PAUSE_INITIATED.toStatus(purchase);
                    } else {
                        return SubscriptionPlan.SUBSCRIBED.toStatus(purchase);
                    }
                } else if (paymentState == 2 && currentTimeMillis < expiryTimeMillis) {
                    if (autoResumeTimeMillis > currentTimeMillis) {
                        return SubscriptionPlan.FREE_TRIAL_PAUSE_INITIATED.toStatus(purchase);
                    } else {
                        return SubscriptionPlan.FREE_TRIAL.toStatus(purchase);
                    }
                } else if (paymentState == 0) {
                    if (currentTimeMillis < expiryTimeMillis) {
                        status = status.withPlan(SubscriptionPlan.GRACE_PERIOD, purchase);
                    } else {
                        status = status.withPlan(SubscriptionPlan.ACCOUNT_HOLD, purchase);
                    }
                } else if (paymentState == 1 && autoResumeTimeMillis > currentTimeMillis) {
                    // Pause scheduled and will eventually happen...
                    if (expiryTimeMillis < currentTimeMillis) {
                        // It has paused
                        status = status.withPlan(SubscriptionPlan.PAUSED, purchase);
                    } else {
                        // not paused yet, only scheduled
                        status = status.withPlan(SubscriptionPlan.SUBSCRIBED_PAUSE_INITIATED, purchase);
                    }
                }
            } else if (!subPurchase.isAutoRenewing()) {
                // The same cancellation rules as resolveState, but this branch is chosen by
                // isAutoRenewing() rather than by purchase.i().
                boolean isExpired = currentTimeMillis > expiryTimeMillis;
                boolean isCancelled = !isExpired;
                boolean isPaymentPending = paymentState == 0;

                if (isExpired && isPaymentPending) {
                    // This has timed out, as payment didn't come in.
                    status = status.withPlan(SubscriptionPlan.CANCELED_SYSTEM, purchase);
                } else {
                    int cancelReason = subPurchase.getCancelReason();

                    if (isCancelled) {
                        // Canceled
                        status = status.withPlan(SubscriptionPlan.CANCELED, purchase);
                    } else if (cancelReason == 1) {
                        // Canceled by system: payment issue
                        status = status.withPlan(SubscriptionPlan.CANCELED_SYSTEM, purchase);
                    } else if (paymentState == 1) {
                        // Has expired because the user has not renewed
                        status = status.withPlan(SubscriptionPlan.EXPIRED, purchase);
                    } else {
                        // Revoked
                        status = status.withPlan(SubscriptionPlan.REVOKED, purchase);
                    }
                }
            } else {
                // A purchase canceled by flag is removed from the backup subscriptions but is not
                // added to the product id list.
                if (PurchaseManager.isCanceledFlagActive()) {
                    status = status.withPlan(SubscriptionPlan.NO_SUBSCRIPTIONS, purchase);
                    expiredPurchaseList.add(purchase);
                }
            }

            i++;
        }

        // Purchases whose expiry was past their original date become backup product ids; expired
        // and flag-canceled ones leave the backup subscriptions.
        BGNBackupAgent.addProductIds(updateReferencePurchaseList);
        BGNBackupAgent.removeSubscriptions(expiredPurchaseList);
        PurchaseManager.dispatchSubscriptionStatus(status);
        return status;
    }

    /**
     * Rewrites the stored pending list without the given entries and deletes the preference key
     * when nothing is left. Malformed stored JSON is ignored, so the stored value stays as it was.
     */
    private void removePendingSubscriptions(@NonNull Context context, @NonNull List<PurchaseInfo> pis) {
        try {
            String jsonPending = PurchaseManager.getPreferences(context).getString("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", null);
            List<PurchaseInfo> pendingSubs;
            if (TextUtils.isEmpty(jsonPending)) {
                pendingSubs = new ArrayList<>();
            } else {
                pendingSubs = GsonHolder.gson.fromJson(jsonPending, new TypeToken<List<PurchaseInfo>>() {
                }.getType());
            }
            if (pendingSubs != null) {
                // removeAll matches entries through PurchaseInfo.equals, so only equal entries are
                // removed.
                pendingSubs.removeAll(pis);
                if (pendingSubs.size() == 0) {
                    PurchaseManager.getPreferences(context).edit().remove("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS").apply();
                } else {
                    PurchaseManager.getPreferences(context).edit().putString("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", GsonHolder.gson.toJson(pendingSubs)).apply();
                }
            }
        } catch (JsonSyntaxException ignored) {
        }
    }

    /**
     * Makes a blocking call, so it is reached only through fetchSkuList's runAsync. Exceptions are
     * reported as code -1, and failed HTTP responses as their status code.
     */
    private void requestSkuList(@NonNull SkuListCallback listener) {
        String packageName = app.getPackageName();
        Response<SkuListResponse> response;
        try {
            response = ApiClientFactory.getClient().getSkuList(packageName).execute();
        } catch (Exception e) {
            Logger.logError("BGNPurchaseTracker", "Failed to retrieve sku list from old service.", CollectionUtils.toException(e));
            listener.onError(-1, e.getMessage(), e);
            return;
        }

        // A successful response with a body is converted with getSkuList().toMap() before it
        // reaches the listener.
        if (response.isSuccessful() && response.body() != null) {
            // Everything went fine.
            listener.onSkusReceived(response.body().getSkuList().toMap());
        } else {
            int code = response.code();
            String message;
            try {
                // A null errorBody throws here and falls back to response.message(); a null from
                // that becomes an empty string, so the listener never receives null.
                message = response.errorBody().string();
            } catch (Exception e) {
                message = response.message();
            }
            if (message == null) {
                message = "";
            }
            if (CollectionUtils.isDebuggable()) {
                try {
                    // The body is logged only if HttpBodyUtils judges it to be JSON, and only in
                    // debuggable builds.
                    Logger.warn("BGNPurchaseTracker", "Failed to fetch sku details from server: " + (HttpBodyUtils.isValidJson(message) ? message : ""));
                } catch (Exception ignored) {
                }
            }

            // Notify the listener with the returned codes from server.
            listener.onError(code, message, null);
        }
    }

    /**
     * Returns the stored pending PurchaseInfo list, or a new empty list when the key is missing or
     * empty, the JSON is malformed, or Gson yields null.
     */
    private List<PurchaseInfo> loadPendingList(Context context) {
        try {
            String jsonPending = PurchaseManager.getPreferences(context).getString("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", null);
            List<PurchaseInfo> pendingReachedList;
            if (TextUtils.isEmpty(jsonPending)) {
                pendingReachedList = new ArrayList<>();
            } else {
                pendingReachedList = GsonHolder.gson.fromJson(jsonPending, new TypeToken<List<PurchaseInfo>>() {
                }.getType());
            }

            // Gson returns null for a stored literal null, so that case is turned into an empty
            // list too.
            if (pendingReachedList == null) pendingReachedList = new ArrayList<>();

            return pendingReachedList;
        } catch (JsonSyntaxException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Reports whether the retry time for this value has arrived and clears it once it has.
     * Example: a retry stored at 40000 is not due at 20000 but is due at 40000.
     */
    private boolean isRetryDue(String sku) {
        // With no entry the default is -1, and elapsedRealtime is never negative, so a value with
        // no stored time is always due.
        boolean isRetryTimeUp = SystemClock.elapsedRealtime() >= retryTimes.getOrDefault(sku, -1L);

        if (isRetryTimeUp) {
            retryTimes.remove(sku);
        }

        return isRetryTimeUp;
    }

    /**
     * Purchases for which purchase.i() is true, whose retry time has not arrived, or whose value
     * is pending are kept out of the server check in removeExpiredPurchases.
     */
    private boolean shouldIgnore(Purchase purchase) {
        // Order matters: isRetryDue removes a due entry from retryTimes as a side effect, and it
        // is not called when purchase.i() is already true.
        return purchase.i() || !isRetryDue(purchase.a())
                || isPendingSku(purchase.a());
    }

    /**
     * Two history records count as duplicates when their c() values are equal and their b() values
     * match.
     */
    private static boolean isSameRecord(PurchaseHistoryRecord r1, PurchaseHistoryRecord r2) {
        return r1.c().equals(r2.c()) && r1.b() == r2.b();
    }

    /**
     * Runs on a worker thread. It verifies each purchase from the cache or the server, hands fresh
     * responses to the callback, and resolves all gathered responses into one status. The raw List
     * is cast to Purchase elements.
     */
    private void verifyPackagePurchases(List purchases, String packageName, TrackingListener trackingListener, ResponseCallback responseCallback) {
        List<SubscriptionPurchase> subscriptions = new ArrayList<>();
        Map<Purchase, SubscriptionPurchase> responseMap = new HashMap<>();
        for (Purchase purchase : (List<Purchase>) purchases) {
            // A cached response joins the status list but not responseMap, so the callback sees
            // only responses fetched in this call.
            SubscriptionPurchase subscriptionPurchase = getCachedResponse(purchase);
            if (subscriptionPurchase != null) {
                BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
                subscriptions.add(subscriptionPurchase);
                continue;
            }

            String token = purchase.e();
            // Uses the first element of purchase.g(); an empty list would throw here.
            String sku = purchase.g().get(0);

            Response<SubscriptionPurchase> response = null;
            try {
                response = getApiService().verify(new PurchaseInfo(packageName, sku, token, purchase.a())).execute();
            } catch (IOException | IllegalArgumentException e) {
                if (CollectionUtils.isDebuggable())
                    Logger.error("BGNPurchaseTracker", "Failed to track down subscription for package: " + packageName, e);
                BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
                if (trackingListener != null)
                    trackingListener.onError(-1, "Exception while tracking subscription.", e);
            }

            if (response != null) {
                // Response did come, handle it.
                if (response.isSuccessful() && response.body() != null) {
                    // Everything went fine.
                    SubscriptionPurchase subscriptionPurchase1 = response.body();
                    subscriptions.add(subscriptionPurchase1);
                    responseMap.put(purchase, subscriptionPurchase1);
                } else if (response.code() == 400) {
                    // 400 means that the purchase is not verified.
                    if (trackingListener != null)
                        trackingListener.onError(0, "Unverified purchase found: " + purchase.a(), null);
                } else {
                    // Server responded with a non-successful code with error returned from server.
                    if (response.errorBody() != null) {
                        try {
                            String errorReason = response.errorBody().string();
                            if (CollectionUtils.isDebuggable())
                                Logger.warn("BGNPurchaseTracker", "Failed to track down subscription: " + errorReason);

                            // Notify the listener that the app has received an error.
                            if (trackingListener != null) {
                                trackingListener.onError(-1, "Failed to track down subscription: " + errorReason, null);
                            }
                        } catch (IOException e) {
                            if (CollectionUtils.isDebuggable())
                                Logger.error("BGNPurchaseTracker", "Failed to parse error body.", e);

                            // Notify the listener that the error body could not be read.
                            if (trackingListener != null)
                                trackingListener.onError(-1, "Failed to parse error body.", CollectionUtils.toException(e));
                        }
                    } else {
                        // Notify the listener that the app received an error without any response.
                        if (trackingListener != null)
                            trackingListener.onError(-1, "Response is not successful and error body is null. Code: " + response.code(), null);
                    }
                }
            } else {
                // Notify the listener that the app did not get a response.
                if (trackingListener != null)
                    trackingListener.onError(-2, "Couldn't get a response from the server.", null);
            }
        }

        // Called even when the map is empty.
        if (responseCallback != null) responseCallback.onResponsesReceived(responseMap);

        // Any purchase without a response makes the list lengths differ. For example, 3 purchases
        // with one 400 leave 2 responses, so resolveStates returns UNKNOWN.
        SubscriptionStatus status = resolveStates(purchases, subscriptions);

        if (trackingListener != null)
            trackingListener.onStatusResolved(status);
        PurchaseManager.dispatchSubscriptionStatus(status);
    }

    /**
     * Single-purchase form of verifyPackagePurchases. A cached response is resolved directly and
     * the callback is skipped; a fresh one is backed up, passed to the callback, and then
     * resolved.
     */
    private void verifySinglePurchase(Purchase purchase, boolean isCached, StateListener stateListener, ResponseCallback responseCallback) {
        SubscriptionPurchase subscriptionPurchase = getCachedResponse(purchase);
        if (subscriptionPurchase != null) {
            BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
            // isCached is passed as resolveState's isRestore flag, so the listener receives
            // onPurchaseRestored instead of onPurchaseState.
            resolveState(purchase, subscriptionPurchase, isCached, stateListener);
        } else {
            String token = purchase.e();
            String sku = purchase.g().get(0);
            String packageName = app.getPackageName();

            Map<Purchase, SubscriptionPurchase> responseMap = new HashMap<>();

            Response<SubscriptionPurchase> response;
            try {
                response = getApiService().verify(new PurchaseInfo(packageName, sku, token, purchase.a())).execute();
            } catch (IOException | IllegalArgumentException e) {
                if (CollectionUtils.isDebuggable())
                    Logger.error("BGNPurchaseTracker", "Failed to track down subscription for package: " + packageName, CollectionUtils.toException(e));
                BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));
                if (stateListener != null)
                    stateListener.onError(-1, "Exception while tracking subscription.", e);
                return;
            }

            if (response.isSuccessful() && response.body() != null) {
                BGNBackupAgent.addSubscriptions(Collections.singletonList(purchase));

                // The map holds only this purchase and is built only when a callback exists.
                if (responseCallback != null) {
                    responseMap.put(purchase, response.body());
                    responseCallback.onResponsesReceived(responseMap);
                }

                resolveState(purchase, response.body(), isCached, stateListener);
            } else if (response.code() == 400) {
                // 400 means that the purchase is not verified.
                if (stateListener != null)
                    stateListener.onError(0, "Purchase with ID is not verified: " + purchase.a(), null);
            } else if (response.errorBody() != null) {
                // Server responded with a non-successful code with error returned from server.
                try {
                    String errorReason = response.errorBody().string();
                    if (CollectionUtils.isDebuggable())
                        Logger.warn("BGNPurchaseTracker", "Failed to track down subscription: " + errorReason);

                    // Notify the listener that the app has received an error.
                    if (stateListener != null) {
                        stateListener.onError(-1, "Failed to track down subscription: " + errorReason, null);
                    }
                } catch (IOException e) {
                    if (CollectionUtils.isDebuggable())
                        Logger.error("BGNPurchaseTracker", "Failed to parse error body.", CollectionUtils.toException(e));

                    // Notify the listener that the error body could not be read.
                    if (stateListener != null)
                        stateListener.onError(-1, "Failed to parse error body.", e);
                }
            } else {
                // Notify the listener that the app received an error without any response.
                if (stateListener != null)
                    stateListener.onError(-1, "Response is not successful and error body is null.", null);
            }
        }
    }

    /**
     * Stores a response and classifies it by remaining validity measured on the server clock, then
     * anchors its deadline to the device's elapsedRealtime clock so that changes to the wall clock
     * do not affect it.
     */
    void cacheResponse(Purchase purchase, SubscriptionPurchase subPurchase) {
        if (purchase != null && subPurchase != null) {
            // A paused subscription stays valid until it resumes.
            Long validUntil = subPurchase.isPaused() ? subPurchase.getAutoResumeTimeMillis() : subPurchase.getExpiryTime(true);
            Long currentTime = subPurchase.getCurrentTimeMillis();
            if (validUntil != null && currentTime != null) {
                // Example: validUntil 1000000 and current 940000 leave 60000; with elapsedRealtime
                // at 5000 the deadline becomes 65000. A result of zero or less goes to the expired
                // map instead.
                long remaining = validUntil - currentTime;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // The elapsed-realtime base is stamped on the response before either map receives
                // it.
                subPurchase.setElapsedRealtimeBase(elapsedRealtime);
                if (remaining > 0) {
                    activeResponses.put(purchase, subPurchase);
                    expiryTimes.put(purchase, elapsedRealtime + remaining);
                    // A positive remaining time clears the value from expiredSkus, so
                    // removeExpiredPurchases asks the server about it again.
                    expiredSkus.remove(purchase.a());
                } else {
                    expiredResponses.put(purchase, subPurchase);
                    // Expired responses get no deadline, so getCachedResponse never returns them.
                    expiredSkus.add(purchase.a());
                }
            }
        }
    }

    /**
     * Rejects a null listener at once on the calling thread, then runs the blocking request on a
     * worker.
     */
    public void fetchSkuList(@NonNull SkuListCallback listener) {
        Objects.requireNonNull(listener, "Listener cannot be null.");
        CollectionUtils.runAsync(() -> fetchSkuListInternal(listener));
    }

    /**
     * Replays stored verifications that never reached the server, matching each stored entry to a
     * current purchase by purchase.a() and its order id.
     */
    void recoverPurchases(@NonNull final Context context, @NonNull List<Purchase> purchases) {
        // Early exit while another recovery is running; the finally block resets the flag even if
        // an exception occurs.
        if (running.get()) return;

        try {
            running.set(true);
            List<PurchaseInfo> pis = loadPendingList(context);
            List<PurchaseInfo> succeededPis = new ArrayList<>();
            if (pis.size() > 0) {
                for (PurchaseInfo pi : pis) {
                    Purchase p = null;
                    for (Purchase p2 : purchases) {
                        if (p2.a().equals(pi.getOrderId())) {
                            p = p2;
                            break;
                        }
                    }
                    // Entries with no matching purchase, or whose purchase has h() false, are
                    // marked for removal without a request.
                    if (p == null || !p.h()) {
                        succeededPis.add(pi);
                        continue;
                    }

                    final PurchaseInfo finalPi = pi;
                    // Server errors, verified results and rejected purchases all mark the entry
                    // for removal; a failed request keeps it for the next recovery.
                    verifyPendingPurchase(context, p, pi, new PurchaseVerifyListener() {
                        @Override
                        public void onServerError(int code, @NonNull String message) {
                            Logger.warning("BGNPurchaseTracker", "Server returned an error. Code: " + code + ", message: " + message);
                            succeededPis.add(finalPi);
                        }

                        @Override
                        public void onPurchaseVerified(@NonNull Purchase purchase, boolean isTestPurchase, boolean isFreeTrial) {
                            Logger.info("BGNPurchaseTracker", "Pending purchase verified.");
                            succeededPis.add(finalPi);
                        }

                        @Override
                        public void onPurchaseNotVerified(@NonNull Purchase purchase, @NonNull String reason) {
                            Logger.info("BGNPurchaseTracker", "Pending purchase not verified. Message: " + reason);
                            succeededPis.add(finalPi);
                        }

                        @Override
                        public void onRequestFailed(@Nullable Exception e) {
                            Logger.debug("BGNPurchaseTracker", "Request did not reach to web service again.");
                        }

                        @Override
                        public void onRetryRequired(Exception e, PurchaseInfo purchaseInfo) {
                            // Retry handling is left to ListenerHelper with this listener and the
                            // PurchaseInfo.
                            ListenerHelper.handleErrorWithResult(this, e, purchaseInfo);
                        }
                    });
                }

                // Removes the entries gathered in succeededPis from the stored pending list.
                removePendingSubscriptions(context, succeededPis);
            }
        } catch (Exception e) {
            Logger.error("BGNPurchaseTracker", "Exception while trying to recover purchases for database.", CollectionUtils.toException(e));
        } finally {
            running.set(false);
        }
    }

    /**
     * Drops only the active response and its deadline; expiredResponses and both value sets keep
     * their entries.
     */
    void forgetPurchase(Purchase purchase) {
        activeResponses.remove(purchase);
        expiryTimes.remove(purchase);
    }

    /**
     * Removes from purchaseList, in place, the purchases judged expired, using expiredSkus first
     * and the server for the rest. It stores retry times for purchases that are still active and
     * updates the backup lists.
     */
    void removeExpiredPurchases(Context context, List<Purchase> purchaseList) {
        if (purchaseList.size() == 0) return;
        List<Purchase> activeAndValidatedPurchases = new ArrayList<>(purchaseList);
        // Filtering works on a copy, so shouldIgnore only decides whether checks run; purchaseList
        // itself changes only at the end.
        CollectionUtils.removeIfSafe(activeAndValidatedPurchases, this::shouldIgnore);
        if (activeAndValidatedPurchases.size() == 0) return;
        // This list contains the SKU's that need to be requested from the server.
        List<String> testSkuList = new ArrayList<>();
        // This list contains the SKU's that decision has already been reached.
        Map<String, Boolean> purchaseMask = new HashMap<>();
        // A true mask entry means the purchase will be removed. Values not yet known to be expired
        // go into testSkuList for the server.
        if (expiredSkus.size() != 0) {
            // Does expired skus list contain any of the purchased subscriptions?
            for (Purchase purchase : activeAndValidatedPurchases) {
                String sku = purchase.a();
                if (expiredSkus.contains(sku)) {
                    // Decided that these are expired, no need to consult to the server.
                    purchaseMask.put(sku, true);
                } else {
                    // Not sure about the status of these, need to ask to the server.
                    testSkuList.add(sku);
                }
            }
        } else {
            // No SKUs are in the expiredSkus at the moment, just ask the server for the SKUs
            for (Purchase purchase : activeAndValidatedPurchases) {
                testSkuList.add(purchase.a());
            }
        }

        // All checked if it had been expired in this session.
        if (activeAndValidatedPurchases.size() == purchaseMask.size() && activeAndValidatedPurchases.size() > 0) {
            // If every purchase that survived filtering is already known expired, the whole
            // purchaseList is cleared, including purchases that were filtered out above.
            purchaseList.clear();
            return;
        }

        // Not all were marked as expired, so check with the server.
        if (testSkuList.size() > 0) {
            // The server check blocks, so a main-thread call returns before any removal, leaving
            // purchaseList unchanged even for entries already masked.
            if (CollectionUtils.isMainThread()) {
                Logger.debugTrace("BGNPurchaseTracker", "removeExpiredPurchases called from a main thread, skipping API call.", CollectionUtils.createDebugTrace());
                return;
            }
            // Obtain expired records from the server.
            List<ExpiryInfo> records = fetchExpiredRecords(context, purchaseList);

            // fetchExpiredRecords is given the full purchaseList. An empty result marks every
            // tested value as unverified, which makes isPendingSku true and keeps them out of
            // later checks.
            if (records.size() == 0) {
                Logger.debug("BGNPurchaseTracker", "No expired purchase found according to API.");
                unverifiedSkus.addAll(testSkuList);
            } else {
                Logger.debug("BGNPurchaseTracker", "We have " + records.size() + " expired purchases.");
                // Load the expired SKU's from the server.
                List<Purchase> expired = new ArrayList<>();
                for (ExpiryInfo record : records) {
                    final String sku = record.getOrderId();
                    final Purchase purchase = CollectionUtils.findOrThrow(purchaseList, sku, Purchase::a);

                    unverifiedSkus.remove(sku);

                    // An expired record masks the purchase for removal and clears its retry time;
                    // shouldRemoveFromBackup decides whether it also leaves the backup
                    // subscriptions.
                    if (record.isExpired()) {
                        if (record.shouldRemoveFromBackup()) expired.add(purchase);
                        expiredSkus.add(sku);
                        retryTimes.remove(sku);
                        // Indicate that this sku is expired and should be processed.
                        purchaseMask.put(sku, true);
                    } else {
                        // A record that is still active sets the next check for later. For
                        // example, 30000 remaining at elapsedRealtime 10000 gives a retry time of
                        // 40000.
                        expiredSkus.remove(sku);
                        // Set retry time.
                        retryTimes.put(sku, SystemClock.elapsedRealtime() + record.getRemainingTime());
                        // Remove it from the mask.
                        purchaseMask.remove(sku);
                    }
                }

                BGNBackupAgent.removeSubscriptions(expired);
            }
        }

        // Actual removal.
        Iterator<Purchase> iterator = purchaseList.iterator();
        // Only purchases whose mask entry is Boolean.TRUE are removed; missing entries keep the
        // purchase.
        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            if (Boolean.TRUE.equals(purchaseMask.get(purchase.a()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Verifies only the newest purchase history record, turns the server answer into a Purchase,
     * backs it up, and resolves its status. Every exception after the lock is taken is swallowed.
     */
    void processPurchaseHistory(Context context, List<PurchaseHistoryRecord> records) {
        if (context == null) return;

        // Skip if another call is already processing the history.
        if (!lock.tryLock()) return;

        // The lock is held from here on, so each return inside this try, including the one when no
        // records exist, still unlocks in finally.
        try {
            // Remove duplicate records.
            CollectionUtils.distinctInPlace(records, PurchaseTracker::isSameRecord);

            // Sorts newest first by b(): values 5, 9 and 7 become 9, 7, 5, and the record with 9
            // is used.
            Collections.sort(records, new Comparator<PurchaseHistoryRecord>() {
                @Override
                public int compare(PurchaseHistoryRecord o1, PurchaseHistoryRecord o2) {
                    return -Long.compare(o1.b(), o2.b());
                }
            });

            PurchaseHistoryRecord latestRecord = null;
            if (records.size() > 0) {
                if (records.get(0).b() > records.get(records.size() - 1).b()) {
                    latestRecord = records.get(0);
                } else {
                    latestRecord = records.get(records.size() - 1);
                }
            }

            if (latestRecord == null) return;

            // Holds at most one entry, since only the newest record is verified.
            Map<SubscriptionPurchase, Purchase> mapping = new HashMap<>();

            Response<SubscriptionPurchase> response;
            try {
                response = getApiService().verify(PurchaseInfo.fromHistory(context, latestRecord)).execute();
            } catch (IOException e) {
                Logger.logError("BGNPurchaseTracker", "getExpiredPurchases error", e);
                return;
            }

            if (response.isSuccessful()) {
                SubscriptionPurchase subscriptionPurchase = response.body();
                if (subscriptionPurchase != null) {
                    // A purchase JSON is built from server and record fields, with purchaseState 1
                    // and acknowledged true fixed, and passed with latestRecord.d() to the
                    // Purchase constructor.
                    Map<String, Object> map = new HashMap<>();
                    map.put("orderId", subscriptionPurchase.getOrderId());
                    map.put("packageName", context.getPackageName());
                    map.put("productId", latestRecord.e().get(0));
                    map.put("purchaseTime", latestRecord.b());
                    map.put("purchaseToken", latestRecord.c());
                    map.put("purchaseState", 1);
                    map.put("acknowledged", true);
                    map.put("autoRenewing", subscriptionPurchase.isAutoRenewing());

                    String parsedString = GsonHolder.gson.toJson(map);
                    try {
                        // The constructor can throw JSONException; the record is then skipped and
                        // resolveStates receives empty lists.
                        mapping.put(subscriptionPurchase, new Purchase(parsedString, latestRecord.d()));
                    } catch (JSONException e) {
                        Logger.logError("BGNPurchaseTracker", "JSON exception while creating purchase object.", e);
                    }
                }
            } else {
                Logger.debug("BGNPurchaseTracker", "Web service response is not successful for purchase history item. Code: " + response.code() + ", message: " + response.message());
            }

            // With no entry resolveStates returns NO_SUBSCRIPTIONS without dispatching; with one
            // entry it goes through resolveState, which dispatches.
            List<Purchase> purchaseList = new ArrayList<>(mapping.values());
            List<SubscriptionPurchase> subscriptionPurchaseList = new ArrayList<>(mapping.keySet());
            mapping.clear();
            BGNBackupAgent.addSubscriptions(purchaseList);
            resolveStates(purchaseList, subscriptionPurchaseList);
        } catch (Exception ignored) {
        } finally {
            // Unlocks only here; this line runs only when tryLock succeeded, because a failed
            // tryLock returns before the try.
            lock.unlock();
        }
    }

    /**
     * Appends one PurchaseInfo to the stored pending list unless an equal entry is already there.
     * Malformed stored JSON is ignored and nothing is written.
     */
    void savePendingSubscription(@NonNull Context context, @NonNull PurchaseInfo pi) {
        try {
            // Get current pending subscription purchases
            String jsonPending = PurchaseManager.getPreferences(context).getString("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", null);
            List<PurchaseInfo> pendingSubs;
            if (TextUtils.isEmpty(jsonPending)) {
                pendingSubs = new ArrayList<>();
            } else {
                pendingSubs = GsonHolder.gson.fromJson(jsonPending, new TypeToken<List<PurchaseInfo>>() {
                }.getType());
            }
            if (pendingSubs != null) {
                if (pendingSubs.contains(pi)) {
                    return;
                }
                pendingSubs.add(pi);
                PurchaseManager.getPreferences(context).edit().putString("com.example.analyticsmodule.NON_REACHED_SUBSCRIPTIONS", GsonHolder.gson.toJson(pendingSubs)).apply();
            }
        } catch (JsonSyntaxException ignored) {
        }
    }

    /**
     * Reads the backup subscriptions and verifies each one from the cache or the server, then
     * resolves one status for the callback. An empty or null backup reports NO_SUBSCRIPTIONS with
     * a null purchase.
     */
    void queryInactivePurchases(@NonNull Context context, @Nullable InactiveCallback callback) {
        // First we collect the previously subscribed SKUs from the backup service.
        List<Purchase> expiredSkuList = BGNBackupAgent.getSubscriptions();
        List<Purchase> purchaseList = new ArrayList<>();
        List<SubscriptionPurchase> subscriptionPurchases = new ArrayList<>();

        if (expiredSkuList != null && expiredSkuList.size() > 0) {
            for (Purchase purchase : expiredSkuList) {
                SubscriptionPurchase current = getCachedResponse(purchase);

                if (current == null) {
                    Response<SubscriptionPurchase> response;
                    try {
                        response = getApiService().verify(PurchaseInfo.fromPurchase(context, purchase)).execute();
                    } catch (IOException e) {
                        if (CollectionUtils.isDebuggable())
                            Logger.error("BGNPurchaseTracker", "Failed to get inactive subscription status.", CollectionUtils.toException(e));

                        if (callback != null)
                            callback.onError(-1, "Failed to get inactive subscription status.");
                        // A network exception aborts the whole loop after one onError call, so
                        // later purchases are not checked.
                        return;
                    }

                    if (response.isSuccessful()) {
                        current = response.body();
                    } else {
                        if (response.code() == 400) {
                            Logger.debug("BGNPurchaseTracker", "Purchase not verified with order ID: " + purchase.a());

                            if (callback != null)
                                callback.onError(response.code(), "Purchase not verified with order ID: " + purchase.a());
                        } else if (response.code() == 410) {
                            // A 410 drops the cached response; the callback is not told and the
                            // purchase gets no response.
                            forgetPurchase(purchase);
                        } else if (response.errorBody() != null) {
                            String errorBodyString;
                            try {
                                errorBodyString = response.errorBody().string();
                            } catch (IOException e) {
                                Logger.logError("BGNPurchaseTracker", "Error while parsing error body.", e);

                                if (callback != null)
                                    callback.onException(e);
                                return;
                            }

                            Logger.debug("BGNPurchaseTracker", "Unknown server error returned from server for purchase with ID: " + purchase.a() + ", error string: " + errorBodyString);
                            if (callback != null)
                                callback.onError(response.code(), "Unknown error: " + errorBodyString);
                        } else {
                            Logger.debug("BGNPurchaseTracker", "Server neither returned a successful response or any kind of error string.");

                            if (callback != null)
                                callback.onError(-1, "Nothing returned from server, literally.");
                        }
                    }
                }

                // Only purchases that got a response are added to the two parallel lists and
                // cached.
                if (current != null) {
                    subscriptionPurchases.add(current);
                    purchaseList.add(purchase);
                    cacheResponse(purchase, current);
                }
            }
        } else {
            if (callback != null)
                callback.onStatusResolved(null, SubscriptionPlan.NO_SUBSCRIPTIONS);
            return;
        }

        if (purchaseList.size() != subscriptionPurchases.size() || expiredSkuList.size() <= 0) {
            return;
        }

        // resolveStates receives the full backup list, so if any purchase got no response the
        // lengths differ and the result is UNKNOWN.
        SubscriptionStatus status = resolveStates(expiredSkuList, subscriptionPurchases);
        if (callback != null) {
            // When the status carries no purchase, the first backed-up purchase is reported
            // instead.
            if (status.getPurchase() != null) {
                callback.onStatusResolved(status.getPurchase(), status);
            } else {
                callback.onStatusResolved(expiredSkuList.get(0), status);
            }
        }
    }

    /**
     * Reads the package name on the calling thread, then verifies on a worker; isIncrementalUpdate
     * does not affect the call.
     */
    void verifyPurchasesAsync(List<Purchase> purchases, boolean isIncrementalUpdate, @Nullable TrackingListener trackingListener, @Nullable ResponseCallback callback) {
        String packageName = app.getPackageName();
        CollectionUtils.runAsync(() -> verifyPackagePurchases(purchases, packageName, trackingListener, callback));
    }

    /**
     * Builds the PurchaseInfo from purchase.e(), the first element of purchase.g(), and
     * purchase.a(); an empty g() list throws before any work starts.
     */
    void verifyPurchase(@NonNull Purchase purchase, @NonNull PurchaseVerifyListener listener) {
        String token = purchase.e();
        String sku = purchase.g().get(0);
        String packageName = app.getPackageName();

        verifyPurchaseRequest(purchase, new PurchaseInfo(packageName, sku, token, purchase.a()), listener);
    }

    /**
     * Null checks run on the calling thread, so a null purchase or listener fails before any
     * background work starts.
     */
    void verifyPurchaseRequest(@NonNull Purchase purchase, @NonNull PurchaseInfo pi, @NonNull PurchaseVerifyListener listener) {
        Objects.requireNonNull(purchase, "Purchase cannot be null.");
        Objects.requireNonNull(listener, "Listener cannot be null.");

        CollectionUtils.runAsync(() -> processVerification(purchase, listener, pi));
    }

    /**
     * Only active responses and their deadlines are dropped; expired responses, retry times and
     * both value sets keep their contents.
     */
    void clearCaches() {
        activeResponses.clear();
        expiryTimes.clear();
    }

    /**
     * Returns a cached response only while its elapsedRealtime deadline has not passed, otherwise
     * forgets it and returns null.
     */
    @Nullable
    SubscriptionPurchase getCachedResponse(Purchase purchase) {
        if (purchase == null) return null;

        // First, test for expiration
        Long expiry = expiryTimes.get(purchase);

        // Example: a deadline of 65000 returns data at 65000 but not at 65001; a purchase that was
        // never cached has no deadline and returns null.
        if (expiry == null || SystemClock.elapsedRealtime() > expiry) {
            forgetPurchase(purchase);
            return null;
        }

        // Still valid, so remove it from the expired map.
        expiredResponses.remove(purchase);

        SubscriptionPurchase response = activeResponses.get(purchase);
        if (response != null) {
            response.setCurrentTimeMillis(response.getCurrentTimeMillis());
            // Callers receive a new SubscriptionPurchase built from the cached one, not the cached
            // instance itself.
            response = new SubscriptionPurchase(response);
        }

        return response;
    }

    /**
     * Builds one ExpiryInfo per purchase that has a cached or successful server response.
     * Purchases that hit a network error, or that fail with any code other than 410, are left out
     * with only a log entry.
     */
    List<ExpiryInfo> fetchExpiredRecords(Context context, List<Purchase> purchases) {
        List<ExpiryInfo> result = new ArrayList<>();
        for (Purchase purchase : purchases) {
            SubscriptionPurchase response = getCachedResponse(purchase);
            if (response != null) {
                addExpiredRecord(result, purchase, response);
                continue;
            }

            Response<SubscriptionPurchase> subPurResponse;
            try {
                subPurResponse = getApiService().verify(PurchaseInfo.fromPurchase(context, purchase)).execute();
            } catch (IOException e) {
                Logger.logError("BGNPurchaseTracker", "getExpiredPurchases error", e);
                continue;
            }
            if (subPurResponse.isSuccessful()) {
                addExpiredRecord(result, purchase, subPurResponse.body());
            } else {
                if (subPurResponse.code() == 410) {
                    // A 410 is recorded as expired with remaining time -1 and both flags set true,
                    // in the same constructor order that addExpiredRecord uses.
                    result.add(new ExpiryInfo(
                            purchase.a(),
                            -1,
                            true,
                            true
                    ));
                } else {
                    Logger.debug("BGNPurchaseTracker", "Web service response is not successful for order ID " + purchase.a() + ", code: " + subPurResponse.code());
                }
            }
        }

        return result;
    }

    /**
     * True only for values the server gave no records for and that are not already known expired.
     */
    private boolean isPendingSku(String sku) {
        return !expiredSkus.contains(sku) && unverifiedSkus.contains(sku);
    }

    /**
     * ServiceFactory is asked for a PurchaseApi on every call.
     */
    private PurchaseApi getApiService() {
        return ServiceFactory.create(PurchaseApi.class);
    }

    private void fetchSkuListInternal(SkuListCallback listener) {
        requestSkuList(listener);
    }

    /**
     * Runs verifySinglePurchase on a worker thread; its network call blocks, so it must not run on
     * the main thread.
     */
    void verifySinglePurchaseAsync(Purchase purchase, boolean isCached, @Nullable StateListener stateListener, @Nullable ResponseCallback callback) {
        CollectionUtils.runAsync(() -> verifySinglePurchase(purchase, isCached, stateListener, callback));
    }

    /**
     * Hands the stored PurchaseInfo straight to verifyPurchaseRequest, so the recovered entry is
     * sent exactly as it was stored.
     */
    void verifyPendingPurchase(@NonNull Context context, @NonNull Purchase p, @NonNull PurchaseInfo pi, @NonNull PurchaseVerifyListener listener) {
        verifyPurchaseRequest(p, pi, listener);
    }

    /**
     * Receives the result of fetchSkuList on the worker thread that made the request. Exceptions
     * arrive as code -1 with their cause, HTTP failures as their status code with a null cause.
     */
    public interface SkuListCallback {
        void onError(int code, String message, Throwable cause);

        void onSkusReceived(Map<String, Object> skuDetailsMap);
    }

    /**
     * processVerification invokes each of these methods through CollectionUtils.runOnMainThread,
     * and each request produces exactly one call.
     */
    public interface PurchaseVerifyListener {
        /**
         * Notifies the listener that the server returned an error.
         *
         * @param code the status code given by the server.
         * @param message the diagnostic information attached to the error code.
         */
        void onServerError(int code, @NonNull String message);

        /**
         * Notifies the listener that the request did not produce a usable response.
         *
         * @param e the exception if any and if possible.
         */
        void onRequestFailed(@Nullable Exception e);

        /**
         * Notifies that the purchase has been verified successfully.
         *
         * @param purchase the purchase that has been verified successfully.
         * @param isTestPurchase distinguishes between test and actual purchases.
         * @param isFreeTrial indicates whether or not this purchase is part of a free trial.
         */
        void onPurchaseVerified(@NonNull Purchase purchase, boolean isTestPurchase, boolean isFreeTrial);

        /**
         * Notifies the listener that the request needs to be tried again.
         *
         * @param e the exception that caused the request to fail.
         * @param pi the purchase information to retry verifying.
         */
        void onRetryRequired(@Nullable Exception e, PurchaseInfo pi);

        /**
         * Notifies the listener that the server does not accept the purchase.
         *
         * @param purchase the purchase that has not been verified.
         * @param reason the reason why the purchase could not be verified.
         */
        void onPurchaseNotVerified(@NonNull Purchase purchase, @NonNull String reason);
    }

    /**
     * Error statuses used by verifyPackagePurchases: 0 for a rejected purchase, -1 for exceptions
     * and error responses, -2 when no response arrived.
     */
    public interface TrackingListener {
        void onError(int status, String reason, @Nullable Exception e);

        void onStatusResolved(SubscriptionStatus result);
    }

    /**
     * Receives only responses fetched from the server in that call, never cached ones.
     */
    interface ResponseCallback {
        void onResponsesReceived(Map<Purchase, SubscriptionPurchase> purchaseMap);
    }

    /**
     * Used by verifySinglePurchase and resolveState; onError uses 0 for a rejected purchase and -1
     * for other failures.
     */
    public interface StateListener {
        void onError(int status, String reason, @Nullable Exception e);

        void onPurchaseState(Purchase purchase, boolean isGracePeriod, boolean isAccountHold);

        /**
         * By default a restore is forwarded to PurchaseResultHandler.notifyPurchase together with
         * the free-trial flag.
         */
        default void onPurchaseRestored(Purchase purchase, boolean isFreeTrial) { PurchaseResultHandler.notifyPurchase(this, purchase, isFreeTrial); }
    }

    /**
     * onStatusResolved may receive a null purchase only when no backed-up subscriptions exist.
     */
    public interface InactiveCallback {
        void onError(int status, @NonNull String reason);

        void onException(@Nullable Exception e);

        void onStatusResolved(@Nullable Purchase purchase, SubscriptionStatus status);
    }
}
