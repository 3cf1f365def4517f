/*
 * Gson envelope for the SKU list response, holding a success flag and a message next to the SKU
 * config.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SkuListResponse {
	@SerializedName("skulist")
	@Expose
	private SkuConfig skuList;

	@SerializedName("successful")
	@Expose
	private Boolean successful;

	@SerializedName("message")
	@Expose
	private String message;


	public SkuConfig getSkuList() {
		// Returns an empty SkuConfig when the field is absent, never null.
		return skuList == null ? new SkuConfig() : skuList;
	}
}
