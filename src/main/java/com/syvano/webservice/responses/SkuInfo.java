/*
 * Gson model for one SKU: a name and an optional grace value. Equality and hashing use only the
 * name, so two objects with the same name but different grace compare equal.
 */
package com.syvano.webservice.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.util2.CollectionUtils;

public class SkuInfo {
	@SerializedName("name")
	@Expose
	private String name;

	@SerializedName("grace")
	@Expose
	private Integer gracePeriod;

	public SkuInfo(String name) {
		this.name = name;
	}

	public SkuInfo() {}

	public static SkuInfo empty() {
		return new SkuInfo();
	}

	public static SkuInfo of(String name) {
		return new SkuInfo(name);
	}

	public String getName() {
		// A null name reads as an empty string here, while equals and hashCode still see the raw
		// null.
		return CollectionUtils.firstNonNull(name, "");
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SkuInfo)) return false;

		SkuInfo skuInfo = (SkuInfo) o;

		return name != null ? name.equals(skuInfo.name) : skuInfo.name == null;
	}

	@Override
	public String toString() {
		return "SkuInfo{" +
				"name='" + name + '\'' +
				", grace=" + gracePeriod +
				'}';
	}
}
