package com.syvano.ads.applovin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.applovin.mediation.ads.MaxAdView;

/**
 * Banner view that refuses to destroy itself while a load is in flight, before it was ever
 * attached to a window, or when already destroyed.
 */
public class ApplovinBannerView extends MaxAdView {
	private boolean attached = false;
	private boolean destroyed = false;
	private boolean loading = false;

	public ApplovinBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void destroy() {
		// Destroying an unattached or loading banner is skipped; callers must clear the loading
		// flag through setLoading(false) before destroy has any effect.
		if (!destroyed && !loading && attached) {
			super.destroy();
			destroyed = true;
		}
	}

	@Override
	public void loadAd() {
		// A new load revives the view, so a later destroy call can run again.
		super.loadAd();
		loading = true;
		destroyed = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// The built message and Throwable are discarded, so each removal override only forwards to
		// the superclass.
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeAllViewsInLayout() {
		super.removeAllViewsInLayout();
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeViewInLayout(View view) {
		super.removeViewInLayout(view);
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeViews(int start, int count) {
		super.removeViews(start, count);
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		super.removeViewsInLayout(start, count);
		new StringBuilder().append("removeAllViews: Removed all views for banner with ").append(getPlacement());
		new Throwable();
	}

	/**
	 * Must be set to false once a load finishes, otherwise destroy stays a no-op forever.
	 */
	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}
}
