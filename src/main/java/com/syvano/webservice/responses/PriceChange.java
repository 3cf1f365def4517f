/*
 * Gson model pairing a new price with an integer state for a price change.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriceChange {
	@SerializedName("newPrice")
	@Expose
	private PriceInfo newPrice;
	@SerializedName("state")
	@Expose
	private Integer state;
}
