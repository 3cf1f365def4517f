/*
 * A LinearLayout that turns view events into activity-style lifecycle events for its registered
 * LifecycleCallbacks. Attaching to a window or becoming VISIBLE calls dispatchResume, while
 * detaching or any other visibility calls dispatchPause. The isResumed flag pairs these, so each
 * start and resume pair is followed by at most one pause and stop pair before the next resume.
 * Inflation finish and focus changes are forwarded directly, and cleanup sends destroy, detach and
 * recycle before dropping every callback. All events pass through dispatchLifecycleEvent, which
 * walks the shared callback list.
 */
package com.valsalor.analyticsmodule;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class BasePreferenceView extends LinearLayout implements LifecycleView<BasePreferenceView> {

    /**
     * Registration order is kept, and addLifecycleCallbacks never stores the same callback twice.
     */
    private final List<LifecycleCallbacks<BasePreferenceView>> lifecycleCallbacks = new ArrayList<>();
    /**
     * Guard shared by dispatchResume and dispatchPause; it starts false, so the first attach or
     * VISIBLE change sends start and resume.
     */
    private boolean isResumed = false;
    private boolean isRecycled = false;
    /**
     * Set only by onBindViewHolder and cleared only by cleanup.
     */
    private boolean isActive = false;


    private void callDestroy(LifecycleCallbacks callback) {
        callback.onDestroy(this);
    }

    private void callDetach(LifecycleCallbacks callback) {
        callback.onDetach(this);
    }

    private void callPause(LifecycleCallbacks callback) {
        callback.onPause(this);
    }

    private void callStop(LifecycleCallbacks callback) {
        callback.onStop(this);
    }

    private void callResume(LifecycleCallbacks callback) {
        callback.onResume(this);
    }

    private void callStart(LifecycleCallbacks callback) {
        callback.onStart(this);
    }

    private void callRecycle(LifecycleCallbacks callback) {
        callback.onRecycle(this);
    }

    private void callCreate(LifecycleCallbacks callback) {
        callback.onCreate(this, null);
    }

    private void callCreateWithAttrs(LifecycleCallbacks callback) {
        callback.onCreate(this, null);
    }

    private void callCreateWithStyle(LifecycleCallbacks callback) {
        callback.onCreate(this, null);
    }

    private void callCreateWithStyleRes(LifecycleCallbacks callback) {
        callback.onCreate(this, null);
    }

    /**
     * Inflation finish is reported as onPostCreate with a null second argument.
     */
    private void callFinishInflate(LifecycleCallbacks callback) {
        callback.onPostCreate(this, null);
    }

    private void callWindowFocusChanged(boolean hasFocus, LifecycleCallbacks callback) {
        callback.onWindowFocusChanged(this, hasFocus);
    }

    public BasePreferenceView(Context context) {
        super(context);
        dispatchLifecycleEvent(callback -> callCreate(callback));
    }

    public BasePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dispatchLifecycleEvent(callback -> callCreateWithAttrs(callback));
    }

    public BasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dispatchLifecycleEvent(callback -> callCreateWithStyle(callback));
    }

    @TargetApi(21)
    public BasePreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        dispatchLifecycleEvent(callback -> callCreateWithStyleRes(callback));
    }

    @Override
    public void addLifecycleCallbacks(LifecycleCallbacks<BasePreferenceView> callback) {
        // A null callback is ignored rather than stored.
        if (callback == null)
            return;

        // Removing first keeps each callback at most once and moves a repeat to the end:
        // registering A, B and then A again leaves the order B, A.
        lifecycleCallbacks.remove(callback);
        lifecycleCallbacks.add(callback);
    }

    @Override
    public Context asContext() {
        return getContext();
    }

    public void addActivityBlocker(ActivityBlocker activityBlocker) {

    }

    /**
     * Release resources
     */
    public void cleanup() {
        isActive = false;
        isRecycled = false;
        // Destroy, detach and recycle go out in that order to the full list, and the list is
        // cleared only afterwards, so every callback receives all three.
        dispatchLifecycleEvent(callback -> callDestroy(callback));
        dispatchLifecycleEvent(callback -> callDetach(callback));
        dispatchLifecycleEvent(callback -> callRecycle(callback));
        lifecycleCallbacks.clear();
    }

    /**
     * Fire event on all listeners
     *
     * @param callback for every event
     */
    public void dispatchLifecycleEvent(AsyncUtils.Action<LifecycleCallbacks<BasePreferenceView>> callback) {
        AsyncUtils.forEach(lifecycleCallbacks, callback);
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    /**
     * Flag indicating this view is being used
     *
     * @return True if onBindViewHolder() method has been called
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Flag indicating the view is currently resumed
     *
     * @return True if last lifecycle method called was onResume
     */
    public boolean isResumed() {
        return isResumed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching marks the view as no longer recycled before the callbacks are resumed.
        setRecycled(false);
        dispatchResume();
    }

    public void onBindViewHolder() {
        isActive = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This does nothing if the view is already paused, for example after an earlier
        // non-VISIBLE visibility change.
        dispatchPause();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dispatchLifecycleEvent(callback -> callFinishInflate(callback));
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        dispatchLifecycleEvent(callback -> callWindowFocusChanged(hasWindowFocus, callback));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both count as not visible and pause the callbacks.
        if (visibility == VISIBLE)
            dispatchResume();
        else
            dispatchPause();

    }

    @Override
    public void removeLifecycleCallbacks(LifecycleCallbacks<BasePreferenceView> callback) {
        lifecycleCallbacks.remove(callback);
    }

    public void removeActivityBlocker(ActivityBlocker activityBlocker) {

    }

    /**
     * Set if item is recycled
     *
     * @param recycled Flag for recycle view
     */
    public void setRecycled(boolean recycled) {
        isRecycled = recycled;
    }

    private void dispatchPause() {
        // The flag flips before dispatching, so a repeated call sends nothing; pause then stop
        // mirrors start then resume below.
        if (isResumed) {
            isResumed = false;
            dispatchLifecycleEvent(callback -> callPause(callback));
            dispatchLifecycleEvent(callback -> callStop(callback));
        }
    }

    private void dispatchResume() {
        if (!isResumed) {
            isResumed = true;
            dispatchLifecycleEvent(callback -> callStart(callback));
            dispatchLifecycleEvent(callback -> callResume(callback));
        }
    }

}
