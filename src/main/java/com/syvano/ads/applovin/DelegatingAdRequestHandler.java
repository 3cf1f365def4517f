/*
 * Forwards each AdController call to a wrapped controller, so subclasses can override single calls
 * and keep the rest. For AdRequestHandler, isBlocked returns the ready flag set when
 * initialization finishes.
 */
package com.syvano.ads.applovin;

import android.app.Activity;

import ads.AdController;

public class DelegatingAdRequestHandler extends AdController {
	protected final AdController delegate;

	/**
	 * The delegate must be non-null, because every forwarded call dereferences it.
	 */
	public DelegatingAdRequestHandler(AdController delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isReady() {
		return delegate.isReady();
	}

	@Override
	public boolean hasPendingAd() {
		return delegate.hasPendingAd();
	}

	@Override
	public boolean isShowingAd() {
		return delegate.isShowingAd();
	}

	@Override
	public void runWhenReady(Runnable runnable) {
		delegate.runWhenReady(runnable);
	}

	@Override
	public void showAd(Activity activity) {
		delegate.showAd(activity);
	}

	@Override
	public boolean isBlocked() {
		return delegate.isBlocked();
	}

	/**
	 * The SDK has finished initializing; the request handler reports that through isBlocked.
	 */
	public boolean isSdkReady() {
		return isBlocked();
	}

	@Override
	public void prepareAd(Activity activity) {
		delegate.prepareAd(activity);
	}

	@Override
	public void presentAd(Activity activity, boolean show) {
		delegate.presentAd(activity, show);
	}
}
