/*
 * Turns the outcome of a purchase verification into app state. For a verified or retried
 * subscription, it publishes an in-app, free-trial or subscribed status, starts an analytics task
 * and clears account-hold tokens. Failures are logged through the manager instead. Follow-up work
 * always goes through showVerifyPopup on the main thread. There it runs at once when no dialog can
 * be shown, or after the dialog is dismissed. The flag checks then mark the purchase only when
 * flagBefore and flagAfter differ.
 */
package com.syvano.purchases;

import billing.SubscriptionPlan;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.syvano.webservice.responses.SubscriptionPurchase;

import app.premium.ListenerHelper;
import app.billing.SubscriptionStatus;

import app.util2.Logger;
import app.util2.CollectionUtils;
import model.PurchaseInfo;

class PurchaseVerifyCallback implements PurchaseTracker.PurchaseVerifyListener {
	/**
	 * flagBefore and flagAfter are only compared with each other, and a difference is what lets
	 * the mark methods run. isSubscription picks the server-error and retry branches.
	 */
	final boolean isInAppPurchase, flagBefore, flagAfter, isSubscription;
	@Nullable
	final BGNVerifyDialog verifyDialog;
	final PurchaseManager2 manager;
	final Purchase purchase;

	PurchaseVerifyCallback(PurchaseManager2 manager, @Nullable BGNVerifyDialog verifyDialog, boolean isSubscription,
						   Purchase purchase, boolean isInAppPurchase,
						   boolean flagBefore, boolean flagAfter) {
		this.manager = manager;
		this.verifyDialog = verifyDialog;
		this.isSubscription = isSubscription;
		this.purchase = purchase;
		this.isInAppPurchase = isInAppPurchase;
		this.flagBefore = flagBefore;
		this.flagAfter = flagAfter;
	}

	@Override
	public void onRequestFailed(Exception e) {
		ListenerHelper.handleError(this, e);
	}

	@Override
	public void onPurchaseVerified(@NonNull Purchase purchase, boolean isTestPurchase, boolean isTrialPurchase) {
		handleVerified(purchase, null, isTestPurchase, isTrialPurchase, false);
	}

	@Override
	public void onServerError(int code, @NonNull String message) {
		if (isSubscription) {
			// The failure log uses the first entry of purchase.g() as its SKU. Only subscriptions
			// log here; other purchases go to the popup and flag check.
			manager.logPurchaseFailure(manager.application, verifyDialog, manager.getSkuFlag(purchase.g().get(0)), purchase.g().get(0));
			Logger.warning("BGNPurchaseModule", "Server returned an error. Code: " + code + ", message: " + message);
		} else {
			runOnTaskExecutor(this::checkPurchaseFlags);
		}
	}

	@Override
	public void onPurchaseNotVerified(@NonNull Purchase purchase, @NonNull String message) {
		// Failure logging is posted to the main thread through the task executor, and the dialog
		// is passed along.
		manager.getTaskExecutor().executeOnMain(() -> showNotVerified(verifyDialog, purchase, message));
	}

	@Override
	public void onRetryRequired(@Nullable Exception e, PurchaseInfo purchaseInfo) {
		// A subscription retry is treated as verified: the server's purchaseInfo and isRetry true
		// go to the analytics task, while test and trial are reported as false.
		if (isSubscription) handleVerified(purchase, purchaseInfo, false, false, true);
		else runOnTaskExecutor(this::checkPurchaseFlags);
	}

	public void handleVerified(@NonNull Purchase purchase, @Nullable PurchaseInfo purchaseInfo, boolean isTestPurchase, boolean isTrialPurchase, boolean isRetry) {
		Logger.debug("BGNPurchaseModule", "Purchase is verified." +
				"\nIs test purchase: " + isTestPurchase +
				"\nIs trial purchase: " + isTrialPurchase +
				"\nIs subscription: " + isSubscription +
				"\nIs in app purchase: " + isInAppPurchase);

		// In-app wins first, then free trial, otherwise subscribed. When getSubscriptionInfo
		// returns null, mapIfNonNull yields its false default, so the purchase is dispatched as
		// SUBSCRIBED.
		if (manager.isInAppPurchase(purchase)) {
			PurchaseManager.dispatchSubscriptionStatus(SubscriptionPlan.IN_APP_PURCHASE.withPurchase(purchase));
		} else if (CollectionUtils.mapIfNonNull(manager.getSubscriptionInfo(purchase), false, SubscriptionPurchase::isFreeTrial)) {
			PurchaseManager.dispatchSubscriptionStatus(SubscriptionPlan.FREE_TRIAL.withPurchase(purchase));
		} else {
			PurchaseManager.dispatchSubscriptionStatus(SubscriptionPlan.SUBSCRIBED.withPurchase(purchase));
		}

		// The analytics task is handed to the executor's async path, and its result is not awaited
		// here.
		manager.getTaskExecutor().executeAsync(false, new PurchaseAnalyticsTask(this, purchase, isTestPurchase, isTrialPurchase, isRetry, purchaseInfo));

		PurchaseManager.clearAccountHoldTokens();
		Logger.debug("BGNPurchaseModule", "Purchase verified. Is test purchase: " + isTestPurchase);

		// The flag check waits for the popup, then hops again to a background thread through
		// scheduleFlagCheck.
		runOnTaskExecutor(() -> scheduleFlagCheck(flagBefore, flagAfter, isSubscription, isInAppPurchase));
	}

	private void scheduleFlagCheck(boolean isSubscriptionBefore, boolean isSubscriptionAfter, boolean isSubscription, boolean isInAppPurchase) {
		manager.getTaskExecutor().executeOnBackground(() -> validateFlags(isSubscriptionBefore, isSubscriptionAfter, isSubscription, isInAppPurchase));
	}

	private void runOnTaskExecutor(Runnable runnable) {
		// This only posts showVerifyPopup to the main thread; showVerifyPopup decides whether the
		// runnable runs now or on dismiss.
		manager.getTaskExecutor().executeOnMain(() -> showVerifyPopup(verifyDialog, runnable));
	}

	private void showVerifyPopup(@Nullable BGNVerifyDialog verifyDialog, Runnable runnable) {
		Logger.debug("BGNPurchaseModule", "Showing verify purchase popup.");
		// With no dialog, or when tryShow returns false, the task runs at once and a toast with
		// the same string is shown instead, so the task still runs.
		if (verifyDialog == null || !verifyDialog.tryShow(R.string.t, true)) {
			// Dialog not shown. Run the given task right away.
			runnable.run();
			PurchaseManager.showToast(manager.application, R.string.t);
		} else {
			// Run the task once the dialog is dismissed.
			verifyDialog.addOnDismissListener(dia -> runOnDismiss(runnable, dia));
		}
	}

	private static void runOnDismiss(Runnable runnable, DialogInterface dialog) {
		runnable.run();
	}

	private static void validateFlags(boolean isSubscriptionBefore, boolean isSubscriptionAfter, boolean isSubscription, boolean isInAppPurchase) {
		// Equal flags mean nothing is marked. When both isSubscription and isInAppPurchase are
		// true, the subscription mark wins.
		if (isSubscriptionBefore != isSubscriptionAfter) {
			if (isSubscription) PurchaseManager.markSubscribedIfNeeded();
			else if (isInAppPurchase) PurchaseManager.markInAppPurchasedIfNeeded();
			else
				Logger.warning("BGNPurchaseModule", "One of \"isSubscription\" or \"isInAppPurchase\" should be true. There is something wrong.");
		}
	}

	private void showNotVerified(BGNVerifyDialog verifyDialog, Purchase purchase, String message) {
		manager.logPurchaseFailure(manager.application, verifyDialog, manager.getSkuFlag(purchase.g().get(0)), purchase.g().get(0));
		Logger.warning("BGNPurchaseModule", "Purchase is not verified. Message: " + message);
	}

	private void checkPurchaseFlags() {
		// This is the non-subscription path (server error or retry), so only the in-app mark can
		// happen here.
		if (flagBefore != flagAfter) {
			if (isInAppPurchase) PurchaseManager.markInAppPurchasedIfNeeded();
			else
				Logger.warning("BGNPurchaseModule", "One of \"isSubscription\" or \"isInAppPurchase\" should be true. There is something wrong.");
		}
	}
}
