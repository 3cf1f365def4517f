/*
 * Binds a helper to a lifecycle host and forwards start and resume to an optional HelperCallback.
 * Pause, stop, destroy or user-leave all send onDetach and end the binding. The helper registers
 * itself in the constructor. detach releases resources, drops the callback and unregisters. active
 * starts true and turns false after the first resume; nothing here sets it back.
 */
package com.syvano.core;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import callbacks.HelperCallback;
import app.util2.CollectionUtils;

public abstract class LifecycleBoundHelper implements LifecycleListener {
    private final LifecycleHost<?> lifecycleOwner;
    /**
     * Turns false on resume, after the callback is told, and is never reset.
     */
    private boolean active = true;
    private HelperCallback callback;

    public LifecycleBoundHelper(LifecycleHost<?> lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        lifecycleOwner.addLifecycleCallbacks(this);
    }

    public abstract void releaseResources();
    public abstract boolean canDispatch();
    public abstract boolean isReady();

    public abstract LifecycleHost<?> getLifecycleOwner();

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean isActive() {
        return active;
    }

    protected void dispatchOnStart() {
        CollectionUtils.runIfNonNull(callback, HelperCallback::onStart);
    }

    protected void dispatchOnce() {
        CollectionUtils.runIfNonNull(callback, HelperCallback::onResume);
        active = false;
    }

    protected void dispatchAndDetach() {
        // The callback is read before detach clears it, so onDetach still reaches it. Swapping the
        // two lines would skip that call.
        CollectionUtils.runIfNonNull(callback, HelperCallback::onDetach);
        detach();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void detach() {
        // Resources are released before the callback is dropped and the helper is unregistered.
        releaseResources();
        callback = null;
        lifecycleOwner.removeLifecycleCallbacks(this);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public LifecycleBoundHelper setCallback(HelperCallback callback) {
        // Returns this so a call can chain from the constructor. Passing null removes the
        // callback.
        this.callback = callback;
        return this;
    }

    @Override
    public void onDestroyed(@NonNull LifecycleHost lifecycleOwner) {
        dispatchAndDetach();
    }

    @Override
    public void onResume(@NonNull LifecycleHost lifecycleOwner) {
        dispatchOnce();
    }

    @Override
    public void onPause(@NonNull LifecycleHost lifecycleOwner) {
        dispatchAndDetach();
    }

    @Override
    public void onStart(@NonNull LifecycleHost lifecycleOwner) {
        dispatchOnStart();
    }

    /**
     * User-leave tears down the same way as pause and stop.
     */
    public void onUserLeave(@NonNull LifecycleHost lifecycleOwner) {
        dispatchAndDetach();
    }

    @Override
    public void onStop(@NonNull LifecycleHost lifecycleOwner) {
        dispatchAndDetach();
    }
}
