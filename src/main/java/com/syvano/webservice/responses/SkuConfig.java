/*
 * Gson model for the SKU names served per slot (short, mid, long, lifetime, trial, bargain and
 * bargain_from), plus a list of old SKUs. toMap turns it into a string-keyed map whose keys match
 * the JSON names.
 */
package com.syvano.webservice.responses;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.CollectionUtils;

public class SkuConfig {
	@SerializedName("short")
	@Expose
	private String shortSku;
	@SerializedName("mid")
	@Expose
	private String midSku;
	@SerializedName("long")
	@Expose
	private String longSku;
	@SerializedName("lifetime")
	@Expose
	private String lifetimeSku;
	@SerializedName("trial")
	@Expose
	private String trialSku;
	@SerializedName("bargain")
	@Expose
	private String bargainSku;
	@SerializedName("bargain_from")
	@Expose
	private String bargainFromSku;

	@SerializedName("old_skus")
	@Expose
	private List<String> oldSkus;

	/**
	 * Only non-null slots are added, each wrapped as a SkuInfo that carries just the name, so a
	 * config with nothing set yields an empty map. old_skus goes in as the list itself, after
	 * removeIfSafe drops entries for which TextUtils.isEmpty is true (null or empty). For example,
	 * ["a", ""] ends up as ["a"].
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> skuList = new HashMap<>();
		if (shortSku != null) skuList.put("short", SkuInfo.of(shortSku));
		if (midSku != null) skuList.put("mid", SkuInfo.of(midSku));
		if (longSku != null) skuList.put("long", SkuInfo.of(longSku));
		if (trialSku != null) skuList.put("trial", SkuInfo.of(trialSku));
		if (bargainSku != null) skuList.put("bargain", SkuInfo.of(bargainSku));
		if (bargainFromSku != null) skuList.put("bargain_from", SkuInfo.of(bargainFromSku));
		if (lifetimeSku != null) skuList.put("lifetime", SkuInfo.of(lifetimeSku));
		if (oldSkus != null) {
			CollectionUtils.removeIfSafe(oldSkus, TextUtils::isEmpty);
			skuList.put("old_skus", oldSkus);
		}
		return skuList;
	}
}
