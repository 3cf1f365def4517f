/*
 * Preference fragment that passes each of its lifecycle events on to registered LifecycleListener
 * instances and lets IntentBlocker instances veto every startActivity and startActivityForResult
 * call. Resumed and view-destroyed flags are kept in step with the lifecycle, so hosts can call
 * isHostResumed, isViewDestroyed and isAlive. When BuildFlags allows it, each new view gets a
 * window-focus listener that feeds onWindowFocusChanged; that path also checks that a subclass
 * overriding it still calls the base method. On detach, listeners are notified and then every
 * listener and interceptor is dropped.
 */
package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import app.util2.BuildFlags;
import app.util2.CollectionUtils;

public abstract class BaseFragment extends PreferenceFragmentCompat implements DialogHost<BaseFragment> {
    /**
     * Listeners in registration order, with no duplicates; most events go out through
     * forEachReverse and results through forEachSafe. Emptied on detach.
     */
    private final List<LifecycleListener<BaseFragment>> callbacks = new ArrayList<>();
    /**
     * Read by interceptStart and interceptStartForResult and emptied on detach; nothing in this
     * class adds to it.
     */
    private final List<IntentBlocker> interceptors = new ArrayList<>();
    private final Handler handler = new LifecycleHandler(this);
    private boolean created = false;
    private boolean started = false;
    private boolean resumed = false;
    private boolean focusReceived = false;
    /**
     * Three states: null before any view existed, false while a view is live, true once that view
     * is destroyed.
     */
    private Boolean viewDestroyed;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each event reaches listeners after the superclass has run, except onSaveInstanceState.
        CollectionUtils.forEachReverse(callbacks, this::dispatchAttached);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity and permission results use forEachSafe rather than forEachReverse.
        CollectionUtils.forEachSafe(callbacks, listener -> dispatchActivityResult(requestCode, resultCode, data, listener));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        CollectionUtils.forEachReverse(callbacks, listener -> dispatchCreate(savedInstanceState, listener));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        created = false;
        CollectionUtils.forEachReverse(callbacks, this::dispatchDestroy);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        CollectionUtils.forEachReverse(callbacks, this::dispatchDestroyView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CollectionUtils.forEachReverse(callbacks, this::dispatchDetach);
        // Listeners receive onDetach first, then both lists are emptied, so a fragment attached
        // again starts with no listeners or interceptors.
        callbacks.clear();
        interceptors.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before dispatch, so a listener calling isHostResumed during onPause already gets
        // false.
        resumed = false;
        CollectionUtils.forEachReverse(callbacks, this::dispatchPause);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CollectionUtils.forEachSafe(callbacks, listener -> dispatchPermissionsResult(requestCode, permissions, grantResults, listener));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before dispatch, so a listener calling isHostResumed during onResume gets true.
        resumed = true;
        CollectionUtils.forEachReverse(callbacks, this::dispatchResume);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Listeners write into outState before the superclass saves it.
        CollectionUtils.forEachReverse(callbacks, listener -> dispatchSaveState(outState, listener));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        CollectionUtils.forEachReverse(callbacks, this::dispatchStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        CollectionUtils.forEachReverse(callbacks, this::dispatchStop);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset before listeners run, so isAlive is true for an added fragment during the
        // onViewCreated dispatch.
        viewDestroyed = false;
        if (BuildFlags.supportsWindowFocusListener) {
            // Held in a local so the same reference can be removed when the view leaves the
            // window.
            final ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener = this::ensureWindowFocus;
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusChangeListener);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Any call on a ViewTreeObserver that is no longer alive throws
                    // IllegalStateException, so removal is skipped once it dies.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
                    }
                }
            });
        }
        CollectionUtils.forEachReverse(callbacks, listener -> dispatchViewCreated(savedInstanceState, listener));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means no state was restored, and listeners are not called.
        if (savedInstanceState != null) {
            CollectionUtils.forEachReverse(callbacks, listener -> dispatchViewStateRestored(savedInstanceState, listener));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Marks that the base method ran; ensureWindowFocus checks this flag.
        focusReceived = true;
        CollectionUtils.forEachReverse(callbacks, listener -> dispatchWindowFocus(hasFocus, listener));
    }

    /**
     * Adds a lifecycle callback to be called on the {@link LifecycleListener}d lifecycle(s).
     *
     * @param listener The listener to monitor changes.
     */
    @Override
    public void addLifecycleCallbacks(LifecycleListener<BaseFragment> listener) {
        // Removing before adding keeps one entry per listener, and adding a listener that is
        // already present moves it to the end.
        callbacks.remove(listener);
        callbacks.add(listener);
    }

    @Override
    public void startActivity(Intent intent) {
        // A blocked intent is dropped silently; the overload with options checks the same way.
        if (interceptStart(intent)) return;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code reaches blocksIntentWithCode, so an interceptor can decide per request.
        if (interceptStartForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (interceptStart(intent)) return;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartForResult(intent, requestCode)) return;
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Removes the lifecycle callback from receiving events.
     *
     * @param listener The listener which was attached to monitor events.
     */
    @Override
    public void removeLifecycleCallbacks(LifecycleListener<BaseFragment> listener) {
        callbacks.remove(listener);
    }

    @Override
    public final boolean isHostResumed() {
        return resumed;
    }

    /**
     * Ensures that focus has been received upon window focus change.
     *
     * @param hasFocus true if has focus
     */
    private void ensureWindowFocus(boolean hasFocus) {
        // Clears the flag, forwards to onWindowFocusChanged, and throws if the flag is still false
        // afterwards, which happens when a subclass overrides onWindowFocusChanged without calling
        // super.
        focusReceived = false;
        onWindowFocusChanged(hasFocus);
        if (!focusReceived) {
            throw new IllegalStateException("You must call onWindowFocusChanged on BaseFragment.");
        }
    }

    /**
     * Gets the parent host activity.
     *
     * @return The parent host activity. null if unattached.
     */
    @Nullable
    protected final BaseActivity getHostActivity() {
        // Null when the fragment is detached or its activity is not a BaseActivity.
        return CollectionUtils.castIfInstance(getActivity(), BaseActivity.class);
    }

    @Override
    public Context asContext() {
        // requireContext throws IllegalStateException when the fragment is not attached.
        return requireContext();
    }

    /**
     * Checks if the fragment view has been destroyed. Returns false if no view was created yet.
     *
     * @return true once the view was destroyed and no new view was created since.
     */
    public final boolean isViewDestroyed() {
        // Boolean.TRUE.equals treats the null state, before any view exists, as not destroyed.
        return Boolean.TRUE.equals(viewDestroyed);
    }

    @Override
    public boolean hasWindowFocus() {
        // False when there is no BaseActivity host.
        return (getHostActivity() != null && getHostActivity().hasWindowFocus());
    }

    /**
     * Checks if this fragment is added and its view not destroyed.
     *
     * @return true if alive.
     */
    @Override
    public boolean isAlive() {
        // An added fragment with no view yet counts as alive, because isViewDestroyed is false
        // before the first view.
        return isAdded() && !isViewDestroyed();
    }

    @Override
    public boolean isBackPressBlocked() {
        // Back presses are never blocked unless a subclass overrides this.
        return false;
    }

    /**
     * Checks if any interceptor blocks starting the intent for result.
     *
     * @see #startActivityForResult(Intent, int)
     */
    private boolean interceptStartForResult(Intent intent, int requestCode) {
        return CollectionUtils.anyReverse(interceptors, interceptor -> canHandleForResult(intent, requestCode, interceptor));
    }

    /**
     * Checks if any interceptor blocks starting the intent.
     *
     * @see #startActivity(Intent)
     */
    private boolean interceptStart(Intent intent) {
        return CollectionUtils.anyReverse(interceptors, arg -> canHandle(intent, arg));
    }

    /**
     * Each dispatch helper forwards one event to one listener, with this fragment as the source.
     */
    private void dispatchResume(LifecycleListener<BaseFragment> listener) {
        listener.onResume(this);
    }

    private static boolean canHandleForResult(Intent intent, int requestCode, IntentBlocker interceptor) {
        return interceptor.blocksIntentWithCode(intent, requestCode);
    }

    private static boolean canHandle(Intent intent, IntentBlocker interceptor) {
        return interceptor.blocksIntent(intent);
    }

    private void dispatchWindowFocus(boolean hasFocus, LifecycleListener<BaseFragment> listener) {
        listener.onWindowFocusChanged(this, hasFocus);
    }

    private void dispatchAttached(LifecycleListener<BaseFragment> listener) {
        listener.onActivityCreated(this);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, LifecycleListener<BaseFragment> listener) {
        listener.onActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchCreate(Bundle savedInstanceState, LifecycleListener<BaseFragment> listener) {
        listener.onCreate(this, savedInstanceState);
    }

    private void dispatchDestroy(LifecycleListener<BaseFragment> listener) {
        listener.onDestroy(this);
    }

    private void dispatchDestroyView(LifecycleListener<BaseFragment> listener) {
        listener.onDestroyView(this);
    }

    private void dispatchDetach(LifecycleListener<BaseFragment> listener) {
        listener.onDetach(this);
    }

    private void dispatchPause(LifecycleListener<BaseFragment> listener) {
        listener.onPause(this);
    }

    private void dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults, LifecycleListener<BaseFragment> listener) {
        listener.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void dispatchSaveState(Bundle outState, LifecycleListener<BaseFragment> listener) {
        listener.onSaveInstanceState(this, outState);
    }

    private void dispatchStart(LifecycleListener<BaseFragment> listener) {
        listener.onStart(this);
    }

    private void dispatchStop(LifecycleListener<BaseFragment> listener) {
        listener.onStop(this);
    }

    private void dispatchViewCreated(Bundle savedInstanceState, LifecycleListener<BaseFragment> listener) {
        listener.onViewCreated(this, savedInstanceState);
    }

    private void dispatchViewStateRestored(Bundle savedInstanceState, LifecycleListener<BaseFragment> listener) {
        listener.onViewStateRestored(this, savedInstanceState);
    }
}
