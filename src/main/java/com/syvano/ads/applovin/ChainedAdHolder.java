/*
 * Holds one ad value together with its MaxAd, load state, load timeout and post-dismissal
 * cooldown. A holder built with a parent forwards state queries and updates up the chain to the
 * root, so several holders can share one ad slot. The root moves through NONE, LOADING, LOADED and
 * SHOWING via setState and returns to NONE on dismissal or reset. EMPTY is a sentinel root that
 * ignores value, ad and state writes and reports not loaded.
 */
package com.syvano.ads.applovin;

import android.os.SystemClock;

import com.applovin.mediation.MaxAd;

import app.util2.CollectionUtils;

class ChainedAdHolder<T> {
	static final ChainedAdHolder<?> EMPTY = new ChainedAdHolder<>(null);

	private final boolean isPrimary;
	private boolean timedOut = false;
	private long loadStartTime = 0;
	private long shownTime = 0;
	private CollectionUtils.Consumer<T> callback;
	private ChainedAdHolder<T> parent;
	private Runnable completionAction;
	private AdState state;
	private MaxAd ad;
	private T value;

	ChainedAdHolder(ChainedAdHolder<T> parent) {
		this.parent = parent;
		isPrimary = true;
	}

	ChainedAdHolder(T value, boolean isPrimary) {
		this.value = value;
		this.state = AdState.NONE;
		this.isPrimary = isPrimary;
	}

	MaxAd getAd() {
		if (parent != null)
			return parent.getAd();

		return isLoaded() ? ad : null;
	}

	long getCooldownRemaining() {
		if (parent != null)
			return parent.getCooldownRemaining();

		if (shownTime == 0)
			return 0;

		// The cooldown lasts 50 ms after dismissal: shown at 1000 with now at 1020 gives 1000 + 50
		// - 1020 = 30, which is passed through CollectionUtils.clampLong with bounds 0 and 50.
		return CollectionUtils.clampLong(shownTime + 50 - SystemClock.elapsedRealtime(), 0, 50);
	}

	T getRootValue() {
		return parent != null ? parent.getRootValue() : value;
	}

	T getValue() {
		if (parent != null)
			return parent.getValue();

		return isLoaded() ? value : null;
	}

	boolean isLoaded() {
		if (parent != null)
			return parent.isLoaded();

		if (this == EMPTY)
			return false;

		return value != null && state == AdState.LOADED;
	}

	boolean isLoading() {
		if (parent != null)
			return parent.isLoading();

		if (this == EMPTY)
			return false;

		if (state == AdState.LOADING) {
			long currTime = SystemClock.elapsedRealtime();
			// A load older than 63 s counts as timed out: started at 10000 with now at 73001
			// exceeds 73000, so the state drops to NONE and timedOut is set for consumeTimeout.
			boolean hasTimedOut = loadStartTime != 0 && currTime > loadStartTime + 63 * 1000;
			if (hasTimedOut) {
				loadStartTime = 0;
				state = AdState.NONE;
				timedOut = true;
			}

			return !hasTimedOut;
		}

		return false;
	}

	boolean isShowing() {
		if (parent != null)
			return parent.isShowing();

		return value != null && state == AdState.SHOWING;
	}

	void onDismissed() {
		if (parent != null) {
			parent.onDismissed();
			return;
		}

		shownTime = SystemClock.elapsedRealtime();
		if (completionAction != null) {
			completionAction.run();
		}

		completionAction = null;
		setState(AdState.NONE);
	}

	void markShowing() {
		if (parent != null)
			parent.markShowing();
		else
			setState(AdState.SHOWING);
	}

	void reset() {
		if (parent != null) {
			parent.reset();
			return;
		}

		if (this == EMPTY)
			return;

		if (callback != null && value != null)
			callback.accept(value);

		setAd(null);
		setValue(null);
		setState(AdState.NONE);
		setCompletionAction(null);
	}

	ChainedAdHolder<T> withParent(ChainedAdHolder<T> newParent) {
		// Only a holder that already has a different parent is re-pointed; a root stays a root,
		// and the same holder is returned.
		if (this.parent != null && this.parent != newParent) {
			this.parent = newParent;
		}

		return this;
	}

	void setValue(T value) {
		if (parent != null) {
			// Null is not forwarded, so a child can set the root's value but never clear it; reset
			// clears it through the root.
			if (value != null)
				parent.setValue(value);

			return;
		}

		if (this != EMPTY && isPrimary)
			this.value = value;
	}

	void setAd(MaxAd ad) {
		if (parent != null)
			parent.setAd(ad);
		else if (this != EMPTY)
			this.ad = ad;
	}

	void setCompletionAction(Runnable action) {
		if (parent != null)
			parent.setCompletionAction(action);
		else
			completionAction = action;
	}

	void setState(AdState newState) {
		if (parent != null) {
			parent.setState(newState);
			return;
		}

		if (this == EMPTY)
			return;

		// Do not update state if we're showing an ad.
		if (newState == AdState.LOADED && state == AdState.SHOWING)
			return;

		this.state = newState;

		// We started loading, update the timestamp.
		if (newState == AdState.LOADING) {
			loadStartTime = SystemClock.elapsedRealtime();
		} else {
			loadStartTime = 0;
		}
	}

	/**
	 * Automatically reset the timed out status of this ad once fetched.
	 * <p>
	 * The value is updated when we check whether the ad has just timed out.
	 */
	boolean consumeTimeout() {
		if (parent != null)
			return parent.consumeTimeout();

		// Called for its side effect: a load that has just passed the timeout gets flagged before
		// the flag is read.
		isLoading();
		boolean toRet = timedOut;
		timedOut = false;
		return toRet;
	}
}
