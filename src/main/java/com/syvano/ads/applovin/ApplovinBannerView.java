/*
 * Wraps the MAX banner view so that destroy reaches the SDK once per load, and only after the view
 * has been attached and while no load is marked in progress. loadAd marks loading and re-arms
 * destroy, and setLoading lets callers clear the loading mark.
 */
package com.syvano.ads.applovin;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.applovin.mediation.ads.MaxAdView;

public class ApplovinBannerView extends MaxAdView {
	private boolean attached = false;
	private boolean destroyed = false;
	private boolean loading = false;

	public ApplovinBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void destroy() {
		if (!destroyed && !loading && attached) {
			super.destroy();
			destroyed = true;
		}
	}

	@Override
	public void loadAd() {
		super.loadAd();
		loading = true;
		destroyed = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}
}
