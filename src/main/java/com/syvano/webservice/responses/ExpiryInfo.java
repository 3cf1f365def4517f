/*
 * Immutable Gson model for an order's expiry state: remaining time, an expired flag and whether
 * the order should be dropped from backup. The getters return the values set by the constructor or
 * by Gson.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.util2.CollectionUtils;

public class ExpiryInfo {
	@SerializedName("orderId")
	@Expose
	private final String orderId;
	@SerializedName("remainingTime")
	@Expose
	private final long remainingTime;
	@SerializedName("isExpired")
	@Expose
	private final boolean expired;

	@SerializedName("shouldRemoveFromBackup")
	@Expose
	private final boolean shouldRemoveFromBackup;

	public ExpiryInfo(String orderId, long remainingTime, boolean isExpired, boolean shouldRemoveFromBackup) {
		this.orderId = orderId;
		this.remainingTime = remainingTime;
		this.expired = isExpired;
		this.shouldRemoveFromBackup = shouldRemoveFromBackup;
	}

	public String getOrderId() {
		// A missing order id reads as an empty string, so this never returns null.
		return CollectionUtils.firstNonNull(orderId, "");
	}

	public long getRemainingTime() {
		return remainingTime;
	}

	public boolean isExpired() {
		return expired;
	}

	public boolean shouldRemoveFromBackup() {
		return shouldRemoveFromBackup;
	}
}
