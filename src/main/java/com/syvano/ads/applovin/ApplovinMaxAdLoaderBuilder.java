/*
 * Collects the application, the SDK key, ad unit ids per format and an optional handler and
 * listener. load then builds an ApplovinMaxAdLoader from them and installs it through
 * AdManager.setHandler. Setters return the same builder for chaining, and setting a format again
 * replaces its earlier id.
 */
package com.syvano.ads.applovin;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.CheckResult;

import java.util.HashMap;
import java.util.Map;

import ads.AdController;
import ads.AdManager;
import ads.AdViewFactory;

@SuppressLint("RestrictedApi")
public class ApplovinMaxAdLoaderBuilder {
	private final Application application;
	private final String sdkKey;
	private final Map<AdFormat, String> adUnitIds = new HashMap<>();
	private final Map<String, AdViewFactory> adListeners = new HashMap<>();
	private final Map<String, String> extras = new HashMap<>();

	private AdController requestHandler;
	private AdRevenueListener revenueListener;
	private AdViewFactory listener;

	private ApplovinMaxAdLoaderBuilder(Application application, String sdkKey) {
		this.application = application;
		this.sdkKey = sdkKey;
	}

	@CheckResult
	public static ApplovinMaxAdLoaderBuilder create(Application application, String sdkKey) {
		return new ApplovinMaxAdLoaderBuilder(application, sdkKey);
	}

	public void load() {
		// Handler and listener are passed as set, null unless their setters were called; each call
		// to load builds and installs another loader.
		final ApplovinMaxAdLoader loader = new ApplovinMaxAdLoader(application, sdkKey, requestHandler, listener, adListeners, adUnitIds, extras, revenueListener);
		AdManager.setHandler(loader);
	}

	@CheckResult
	public ApplovinMaxAdLoaderBuilder setInterstitialAdUnitId(String adUnitId) {
		this.adUnitIds.put(AdFormat.INTERSTITIAL, adUnitId);
		return this;
	}

	@CheckResult
	public ApplovinMaxAdLoaderBuilder setNativeAdUnitId(String adUnitId) {
		this.adUnitIds.put(AdFormat.NATIVE, adUnitId);
		return this;
	}

	@CheckResult
	public ApplovinMaxAdLoaderBuilder setRequestHandler(AdController requestHandler) {
		this.requestHandler = requestHandler;
		return this;
	}

	@CheckResult
	public ApplovinMaxAdLoaderBuilder setListener(AdViewFactory listener) {
		this.listener = listener;
		return this;
	}
}
