/*
 * Lets a view act as a lifecycle host: window attach, detach and visibility changes become
 * start/resume and pause/stop events for registered listeners, and cleanup sends the destroy
 * events and drops every listener. The mResumed flag makes resume and pause alternate, so
 * overlapping triggers such as attaching and becoming visible produce one onStart/onResume pair.
 */
package com.syvano.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.util2.CollectionUtils;

/**
 * A {@link LinearLayout} that implements the {@link LifecycleHost} interface
 * and dispatches lifecycle events to the {@link LifecycleListener}s that are registered
 * with the {@link #addLifecycleCallbacks(LifecycleListener)} method.
 *
 * @see LifecycleHost
 */
@Keep
public class BGNBasePreferenceView extends LinearLayout implements LifecycleHost<BGNBasePreferenceView> {
  /**
   * Listeners in registration order; each appears at most once because addLifecycleCallbacks
   * removes a listener before adding it.
   */
  private final List<LifecycleListener<BGNBasePreferenceView>> lifecycleCallbacks = new ArrayList<>();
  private boolean mResumed = false;
  private boolean mRecycled = false;
  private boolean mActive = false;
  private boolean mDetached = false;

  public BGNBasePreferenceView(Context context) {
    super(context);

    dispatchLifecycleEvent(l -> l.onCreate(this, null));
  }

  private void dispatchPause() {
    // The guard stops a second pause, for example detach following a visibility change to GONE,
    // from repeating onPause and onStop.
    if (mResumed) {
      mResumed = false;
      dispatchLifecycleEvent(l -> l.onPause(this));
      dispatchLifecycleEvent(l -> l.onStop(this));
    }
  }

  private void dispatchResume() {
    if (!mResumed) {
      mResumed = true;
      dispatchLifecycleEvent(l -> l.onStart(this));
      dispatchLifecycleEvent(l -> l.onResume(this));
    }
  }

  public void addActivityBlocker(IntentBlocker blocker) {
  }

  @Override
  public Context asContext() {
    return getContext();
  }

  /**
   * Adds (or re-adds) a new instance of the listener. If the given listener instance is already registered,
   * it is re-added at the end of the list.
   *
   * @param listener - the callback instance.
   * @see LifecycleHost#addLifecycleCallbacks(LifecycleListener)
   */
  @Override
  public void addLifecycleCallbacks(LifecycleListener<BGNBasePreferenceView> listener) {
    if (listener != null) {
      // Removing first keeps duplicates out and moves an existing listener to the end, which
      // changes where it falls in dispatch order.
      lifecycleCallbacks.remove(listener);
      lifecycleCallbacks.add(listener);
    }
  }

  public void cleanup() {
    mActive = false;
    mRecycled = false;
    dispatchLifecycleEvent(l -> l.onDestroyView(this));
    dispatchLifecycleEvent(l -> l.onDestroy(this));
    dispatchLifecycleEvent(l -> l.onDetach(this));
    // Clearing after the destroy events means later dispatches, including the repeat cleanup from
    // finalize, reach no listener.
    lifecycleCallbacks.clear();
  }

  @Override
  protected void finalize() throws Throwable {
    cleanup();
    super.finalize();
  }

  public void dispatchLifecycleEvent(CollectionUtils.Consumer<LifecycleListener<BGNBasePreferenceView>> lifecycleListenerConsumer) {
    // Every event goes through this one method, so all listeners see events in the same order.
    CollectionUtils.forEachReverse(lifecycleCallbacks, lifecycleListenerConsumer);
  }

  public void executeIfAlive(Runnable runnable) {
    SafeRunner.runIfAlive(this, runnable);
  }

  public String getScreenName() {
    return "";
  }

  public boolean isActive() {
    return mActive;
  }

  @Override
  public boolean isAlive() {
    // mDetached starts false, so a view that was never attached still counts as alive; isAttached
    // reports the same flag.
    return !mDetached;
  }

  public boolean isAttached() {
    return !mDetached;
  }

  public boolean isResumed() {
    return mResumed;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    mDetached = false;
    setRecycled(false);
    dispatchResume();
  }

  public void onBindViewHolder() {
    // mActive stays true until cleanup sets it back to false.
    mActive = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The flag is set before dispatching pause, so listeners that check isAlive during onPause
    // already see the view as gone.
    mDetached = true;
    dispatchPause();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    dispatchLifecycleEvent(l -> l.onViewCreated(this, null));
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    dispatchLifecycleEvent(l -> l.onWindowFocusChanged(this, hasWindowFocus));
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Any value other than VISIBLE, that is INVISIBLE or GONE, pauses the view.
    if (visibility == View.VISIBLE) {
      dispatchResume();
    } else {
      dispatchPause();
    }
  }

  public void removeActivityBlocker(IntentBlocker blocker) {
  }

  /**
   * Removes an existing instance of the listener. If the given listener instance is not registered,
   * this method does nothing.
   *
   * @param listener - the callback instance.
   * @see LifecycleHost#removeLifecycleCallbacks(LifecycleListener)
   */
  @Override
  public void removeLifecycleCallbacks(LifecycleListener<BGNBasePreferenceView> listener) {
    lifecycleCallbacks.remove(listener);
  }

  public void setRecycled(boolean recycled) {
    this.mRecycled = recycled;
  }

  public BGNBasePreferenceView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    dispatchLifecycleEvent(l -> l.onCreate(this, null));
  }

  public BGNBasePreferenceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    dispatchLifecycleEvent(l -> l.onCreate(this, null));
  }

  @TargetApi(21)
  public BGNBasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    dispatchLifecycleEvent(l -> l.onCreate(this, null));
  }
}
