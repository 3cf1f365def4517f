/*
 * Gson model for a price: the amount in micros, stored as a string, and its currency.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriceInfo {
	@SerializedName("priceMicros")
	@Expose
	private String priceMicros;

	@SerializedName("currency")
	@Expose
	private String currency;
}
