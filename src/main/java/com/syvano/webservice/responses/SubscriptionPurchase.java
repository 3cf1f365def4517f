/*
 * Gson model of a subscription purchase record. Its times are kept as numeric strings and parsed
 * on read, and a missing or malformed value reads as 0. For auto-renewing purchases, expiry is
 * reported earlier than stored by a grace offset, and computeNextBillingTime and isPaused build on
 * that adjusted expiry and the current clock. After applyServerTime the object is in relative
 * mode: stored times are re-based onto SystemClock.elapsedRealtime, and currentTime reads that
 * clock instead of the wall clock. Here payment state 1, 0 and 2 mean paid, pending and free
 * trial, and purchase type 0 marks a test purchase.
 */
package com.syvano.webservice.responses;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

import app.util2.CollectionUtils;
import sync.TimeSync;

public class SubscriptionPurchase {
	@SerializedName("kind")
	@Expose
	protected String kind;
	@SerializedName("startTimeMillis")
	@Expose
	protected String startTimeMillis;
	@SerializedName("currentTimeMillis")
	@Expose
	protected String currentTimeMillis;
	@SerializedName("expiryTimeMillis")
	@Expose
	protected String expiryTimeMillis;
	@SerializedName("autoResumeTimeMillis")
	@Expose
	protected String autoResumeTimeMillis;
	@SerializedName("autoRenewing")
	@Expose
	protected Boolean autoRenewing;
	@SerializedName("priceCurrencyCode")
	@Expose
	protected String priceCurrencyCode;
	@SerializedName("priceAmountMicros")
	@Expose
	protected String priceAmountMicros;
	@SerializedName("introductoryPriceInfo")
	@Expose
	protected IntroductoryPriceInfo introductoryPriceInfo;
	@SerializedName("countryCode")
	@Expose
	protected String countryCode;
	@SerializedName("developerPayload")
	@Expose
	protected String developerPayload;
	@SerializedName("paymentState")
	@Expose
	protected Integer paymentState;
	@SerializedName("cancelReason")
	@Expose
	protected Integer cancelReason;
	@SerializedName("userCancellationTimeMillis")
	@Expose
	protected String userCancellationTimeMillis;
	@SerializedName("cancelSurveyResult")
	@Expose
	protected CancelSurveyResult cancelSurveyResult;
	@SerializedName("orderId")
	@Expose
	protected String orderId;
	@SerializedName("linkedPurchaseToken")
	@Expose
	protected String linkedPurchaseToken;
	@SerializedName("purchaseType")
	@Expose
	protected Integer purchaseType;
	@SerializedName("priceChange")
	@Expose
	protected PriceChange priceChange;
	@SerializedName("profileName")
	@Expose
	protected String profileName;
	@SerializedName("emailAddress")
	@Expose
	protected String emailAddress;
	@SerializedName("givenName")
	@Expose
	protected String givenName;
	@SerializedName("familyName")
	@Expose
	protected String familyName;
	@SerializedName("profileId")
	@Expose
	protected String profileId;
	@SerializedName("acknowledgementState")
	@Expose
	protected Integer acknowledgementState;
	/**
	 * Has no SerializedName. It is set by applyServerTime and shiftCurrentTime, and
	 * getElapsedMillis uses it as the origin for elapsed time.
	 */
	protected Long elapsedRealtimeBase;
	@SerializedName("useRelativeTime")
	@Expose
	protected Boolean useRelativeTime;
	@SerializedName("externalAccountId")
	@Expose
	protected String externalAccountId;
	@SerializedName("obfuscatedExternalAccountId")
	@Expose
	protected String obfuscatedExternalAccountId;
	@SerializedName("obfuscatedExternalProfileId")
	@Expose
	protected String obfuscatedExternalProfileId;
	@SerializedName("serverTimeMillis")
	@Expose
	protected String serverTimeMillis;

	// Offset subtracted from the expiry time of auto-renewing subscriptions.
	private static final long GRACE_OFFSET_MILLIS = TimeUnit.DAYS.toMillis(3) - TimeUnit.HOURS.toMillis(2);

	/**
	 * Copies field by field. Nested objects such as introductoryPriceInfo, priceChange and
	 * cancelSurveyResult are shared references, not copies.
	 */
	public SubscriptionPurchase(SubscriptionPurchase o) {
		kind = o.kind;
		startTimeMillis = o.startTimeMillis;
		currentTimeMillis = o.currentTimeMillis;
		expiryTimeMillis = o.expiryTimeMillis;
		autoResumeTimeMillis = o.autoResumeTimeMillis;
		autoRenewing = o.autoRenewing;
		priceCurrencyCode = o.priceCurrencyCode;
		priceAmountMicros = o.priceAmountMicros;
		introductoryPriceInfo = o.introductoryPriceInfo;
		countryCode = o.countryCode;
		developerPayload = o.developerPayload;
		paymentState = o.paymentState;
		cancelReason = o.cancelReason;
		userCancellationTimeMillis = o.userCancellationTimeMillis;
		cancelSurveyResult = o.cancelSurveyResult;
		orderId = o.orderId;
		linkedPurchaseToken = o.linkedPurchaseToken;
		purchaseType = o.purchaseType;
		priceChange = o.priceChange;
		profileName = o.profileName;
		emailAddress = o.emailAddress;
		givenName = o.givenName;
		familyName = o.familyName;
		profileId = o.profileId;
		acknowledgementState = o.acknowledgementState;
		elapsedRealtimeBase = o.elapsedRealtimeBase;
		useRelativeTime = o.useRelativeTime;
		externalAccountId = o.externalAccountId;
		obfuscatedExternalAccountId = o.obfuscatedExternalAccountId;
		obfuscatedExternalProfileId = o.obfuscatedExternalProfileId;
		serverTimeMillis = o.serverTimeMillis;
	}

	public SubscriptionPurchase() {
	}

	/**
	 * Uses SystemClock.elapsedRealtime only when relative mode is on and the caller does not ask
	 * to ignore it; otherwise it uses wall-clock time. Stored times must be on the same clock for
	 * comparisons against this value to hold.
	 */
	private long currentTime(boolean ignoreElapsedRealtime) {
		return !ignoreElapsedRealtime && Boolean.TRUE.equals(useRelativeTime) ?
				SystemClock.elapsedRealtime() :
				System.currentTimeMillis();
	}

	public void setCurrentTimeMillis(Long currentTimeMillis) {
		this.currentTimeMillis = String.valueOf(currentTimeMillis);
	}

	/**
	 * A test purchase always gets 100000 ms. Otherwise only an exact SubscriptionPurchase gets
	 * GRACE_OFFSET_MILLIS (3 days minus 2 hours, 252,000,000 ms), and any subclass gets 0.
	 */
	private long getGraceOffset() {
		if (isTestPurchase()) {
			return 100000L;
		}

		if (SubscriptionPurchase.class.getName().equals(getClass().getName())) {
			return GRACE_OFFSET_MILLIS;
		}

		return 0;
	}

	public void setExpiryTimeMillis(long time) {
		this.expiryTimeMillis = String.valueOf(time);
	}

	public void setStartTimeMillis(long time) {
		this.startTimeMillis = String.valueOf(time);
	}

	public void setElapsedRealtimeBase(Long time) {
		this.elapsedRealtimeBase = time;
	}

	public void setEndTimeMillis(long time) {
		this.autoResumeTimeMillis = String.valueOf(time);
	}

	public void setUserCancellationTimeMillis(long time) {
		this.userCancellationTimeMillis = String.valueOf(time);
	}

	/**
	 * Expects the stored times to be on the wall clock. currentTimeMillis is the server's wall
	 * time, and elapsedRealtime is the matching device elapsed time.
	 */
	public void applyServerTime(long elapsedRealtime, long currentTimeMillis) {
		// Make sure time sync is enabled.
		if (!TimeSync.isEnabled()) return;

		// Subscription will now count relative.
		useRelativeTime = Boolean.TRUE;
		setElapsedRealtimeBase(elapsedRealtime);
		serverTimeMillis = String.valueOf(currentTimeMillis);
		// This is the time left until the raw expiry, ignoring grace, measured from server time.
		// For example, expiry 1,600,000 with server time 1,000,000 gives 600,000.
		final long graceOffset = getExpiryTime(true) - currentTimeMillis;

		// Move the stored times onto the elapsed realtime clock.
		setCurrentTimeMillis(getCurrentTimeMillis() - currentTimeMillis + elapsedRealtime);
		// Each time keeps its distance from server time. For example, start 900,000, server time
		// 1,000,000 and elapsed 5,000 give -95,000.
		setStartTimeMillis(getStartTimeMillis() - currentTimeMillis + elapsedRealtime);
		// With the numbers above, the expiry becomes 605,000 on the elapsed clock.
		setExpiryTimeMillis(graceOffset + elapsedRealtime);

		// Specific cases.
		if (getAutoResumeTimeMillis() != 0) {
			// Only re-based when present. A value of 0 marks a missing or unparsable time, and it
			// stays 0.
			setEndTimeMillis(getAutoResumeTimeMillis() - currentTimeMillis + elapsedRealtime);
		}
		if (getUserCancellationTimeMillis() != 0) {
			setUserCancellationTimeMillis(elapsedRealtime + (getUserCancellationTimeMillis() - currentTimeMillis));
		}
	}

	/**
	 * A null or non-numeric string makes parseLong throw NumberFormatException, which is read as
	 * 0. The start, expiry and cancellation getters follow the same rule.
	 */
	public long getAutoResumeTimeMillis() {
		try {
			return Long.parseLong(autoResumeTimeMillis);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("WeakerAccess")
	public int getCancelReason() {
		// -1 is returned when no cancel reason is stored.
		return CollectionUtils.firstNonNull(cancelReason, -1);
	}

	/**
	 * Returns the live clock from currentTime, not the stored currentTimeMillis field.
	 */
	public long getCurrentTimeMillis() {
		return currentTime(false);
	}

	/**
	 * Milliseconds since elapsedRealtimeBase was last set.
	 */
	public Long getElapsedMillis() {
		return SystemClock.elapsedRealtime() - elapsedRealtimeBase;
	}

	/**
	 * Same as computeNextBillingTime, so it includes the pause and pending-payment adjustments.
	 */
	public long getEndTimeMillis() {
		return computeNextBillingTime();
	}

	public long getExpiryTimeMillis() {
		return getExpiryTime(false);
	}

	public String getOrderId() {
		return CollectionUtils.firstNonNull(orderId, "");
	}

	public Integer getPaymentState() {
		return CollectionUtils.firstNonNull(paymentState, -1);
	}

	public long getPurchaseExpiryTimeMillis() {
		return getExpiryTimeMillis();
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public long getExpiryTime(boolean ignoreGracePeriod) {
		final long timeValue;
		try {
			timeValue = Long.parseLong(expiryTimeMillis);
		} catch (NumberFormatException e) {
			return 0;
		}

		// For example, a stored expiry of 1,000,000,000 on an auto-renewing, non-test
		// SubscriptionPurchase gives 748,000,000. Non-renewing purchases, or calls with
		// ignoreGracePeriod, get the stored value unchanged.
		return timeValue - (ignoreGracePeriod || !isAutoRenewing() ? 0 : getGraceOffset());
	}

	// Purchase type is used to determine if a test purchase was made.
	@SuppressWarnings("WeakerAccess")
	@Nullable
	public Integer getPurchaseType() {
		return purchaseType;
	}

	public long getStartTimeMillis() {
		try {
			return Long.parseLong(startTimeMillis);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long getUserCancellationTimeMillis() {
		try {
			return Long.parseLong(userCancellationTimeMillis);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isAutoRenewing() {
		return CollectionUtils.firstNonNull(autoRenewing, false);
	}

	public boolean isPaid() {
		// A missing payment state reads as -1, which matches none of the paid, pending or
		// free-trial checks.
		return Integer.valueOf(1).equals(getPaymentState());
	}

	public boolean isPendingPayment() {
		return Integer.valueOf(0).equals(getPaymentState());
	}

	public boolean isTestPurchase() {
		return Integer.valueOf(0).equals(getPurchaseType());
	}

	public boolean isFreeTrial() {
		return Integer.valueOf(2).equals(getPaymentState());
	}

	public boolean isUseRelativeTime() {
		return Boolean.TRUE.equals(useRelativeTime);
	}

	// The next billing time. If the subscription is paused, the auto resume time is used instead.
	public long computeNextBillingTime() {
		// Next sync time.
		final long nextSyncTime = isPaused() ? getAutoResumeTimeMillis() : getExpiryTimeMillis();

		// If payment is pending, extend it by 30 days/10 minutes (depending on test vs regular purchase).
		if (isPendingPayment() && nextSyncTime < getCurrentTimeMillis()) {
			// For example, a non-test pending purchase whose time of 1,000 has already passed
			// reports 1,000 + 2,592,000,000.
			final long futureBillingTime = isTestPurchase() ? TimeUnit.MINUTES.toMillis(10) : TimeUnit.DAYS.toMillis(30);
			return nextSyncTime + futureBillingTime;
		}

		return nextSyncTime;
	}

	// Whether the subscription is currently paused.
	public boolean isPaused() {
		// True only when the purchase is paid, the adjusted expiry has passed and an auto-resume
		// time lies ahead. A missing resume time (0) never counts as paused.
		return isPaid() && getCurrentTimeMillis() > getExpiryTimeMillis() && getAutoResumeTimeMillis() > getCurrentTimeMillis();
	}

	/**
	 * Adds the offset to the live clock reading, stores the result as currentTimeMillis and
	 * restarts the elapsed base at the current elapsed time.
	 */
	public void shiftCurrentTime(Long riggedOffset) {
		setCurrentTimeMillis(getCurrentTimeMillis() + riggedOffset);
		setElapsedRealtimeBase(SystemClock.elapsedRealtime());
	}
}
