/*
 * Gson model for a subscription's introductory price: currency, amount in micros kept as a string,
 * period and cycle count. It has no accessors.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IntroductoryPriceInfo {
	@SerializedName("introductoryPriceCurrencyCode")
	@Expose
	private String currencyCode;
	@SerializedName("introductoryPriceAmountMicros")
	@Expose
	private String amountMicros;
	@SerializedName("introductoryPricePeriod")
	@Expose
	private String period;
	@SerializedName("introductoryPriceCycles")
	@Expose
	private Integer cycles;
}
