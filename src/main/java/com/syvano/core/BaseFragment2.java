/*
 * Extends the AndroidX Fragment so that registered LifecycleListener objects receive each
 * lifecycle event, permission result and activity result after the superclass has handled it.
 * Saved state is the exception: listeners write to it before super runs. The class keeps resumed
 * and view-destroyed flags that back DialogHost queries such as isHostResumed and isAlive. Each
 * startActivity and startActivityForResult variant first checks the registered IntentBlocker list
 * and skips the launch when one blocks it. When BuildFlags.useWindowFocusListener is set, a
 * window-focus listener on the view checks that subclasses overriding onWindowFocusChanged still
 * call super, and onDetach empties both lists, so listeners must register again after a later
 * attach.
 */
package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.util2.CollectionUtils;
import app.util2.BuildFlags;

public abstract class BaseFragment2 extends Fragment implements DialogHost<BaseFragment2> {
    private final List<LifecycleListener<BaseFragment2>> lifecycleCallbacks = new ArrayList<>();
    private final List<IntentBlocker> intentInterceptors = new ArrayList<>();
    private final Handler handler = new LifecycleHandler(this);
    private String tag = "";

    /**
     * Each flag is set after its super call and cleared in the matching teardown callback: created
     * by onCreate and onDestroy, started by onStart and onStop.
     */
    private boolean created = false, started = false;
    private boolean resumed = false;

    /**
     * Set only by the base onWindowFocusChanged; verifyWindowFocusCallback resets it before each
     * check so it can tell whether super was reached.
     */
    private boolean windowFocusReceived = false;
    /**
     * Runs for each window focus change seen by the view's ViewTreeObserver. It calls
     * onWindowFocusChanged again, which also dispatches to listeners, and throws
     * IllegalStateException if an override returned without reaching this class's version, the
     * only place that sets windowFocusReceived to true.
     */
    private void verifyWindowFocusCallback(boolean hasFocus) {
        windowFocusReceived = false;

        // Call method again.
        onWindowFocusChanged(hasFocus);

        // Verify that the focus was received.
        if (!windowFocusReceived) {
            throw new IllegalStateException("You must call onWindowFocusChanged on BaseFragment.");
        }
    }

    @Override
    public void addLifecycleCallbacks(LifecycleListener<BaseFragment2> listener) {
        // Removing first keeps each listener at most once, and re-adding one already present moves
        // it to the end, e.g. [A, B] plus A gives [B, A].
        lifecycleCallbacks.remove(listener);
        lifecycleCallbacks.add(listener);
    }

    /**
     * Null until the first onViewCreated; isViewDestroyed treats null as not destroyed, so an
     * added fragment with no view yet counts as alive.
     */
    private Boolean viewDestroyed;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CollectionUtils.forEachReverse(lifecycleCallbacks,
                listener -> dispatchActivityCreated(listener));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CollectionUtils.forEachSafe(lifecycleCallbacks,
                l -> dispatchActivityResult(requestCode, resultCode, data, l));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks,
                listener -> dispatchCreate(savedInstanceState, listener));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        created = false;
        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchDestroy);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set after super, so isAlive reports false to listeners handling onDestroyView and to any
        // later caller until a new view is created.
        viewDestroyed = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchDestroyView);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchDetach);
        // Cleared only after the detach dispatch so every listener still receives onDetach;
        // afterwards no events or intent checks reach the old registrations.
        lifecycleCallbacks.clear();
        intentInterceptors.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before dispatch, so listeners calling isHostResumed in onPause already see
        // false; onResume sets it before its dispatch, so they see true there.
        resumed = false;

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchPause);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CollectionUtils.forEachSafe(lifecycleCallbacks, listener ->
                dispatchRequestPermissionsResult(requestCode, permissions, grantResults, listener));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchResume);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Listeners write into outState first, so their entries are already in the bundle when
        // super.onSaveInstanceState runs.
        CollectionUtils.forEachReverse(lifecycleCallbacks, listener -> dispatchSaveInstanceState(outState, listener));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;

        CollectionUtils.forEachReverse(lifecycleCallbacks, this::dispatchStop);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Based on build flags, check what implementation should be used.
        if (BuildFlags.useWindowFocusListener) {
            // Add a focus callback to verify that the focus event is handled by the fragment.
            ViewTreeObserver.OnWindowFocusChangeListener focusListener =
                    hasFocus -> verifyWindowFocusCallback(hasFocus);
            // Registered on every onViewCreated, so each new view gets its own listener; the
            // attach-state listener below removes it when the view detaches.
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

            // Be sure to remove the listener once the view is detached.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) { // Nothing to do here at the moment.
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Remove window listener.
                    if (view.getViewTreeObserver().isAlive()) {
                        view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    }
                }
            });
        }

        // Reset before dispatching onViewCreated so listeners see the host as alive again after a
        // view was recreated.
        viewDestroyed = false;

        CollectionUtils.forEachReverse(lifecycleCallbacks,
                listener -> dispatchViewCreated(savedInstanceState, listener));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only a restored state is dispatched, matching the @NonNull bundle in
        // LifecycleListener.onViewStateRestored; a fresh view with null state produces no listener
        // call.
        if (savedInstanceState != null) {
            CollectionUtils.forEachReverse(lifecycleCallbacks,
                    listener -> dispatchViewStateRestored(savedInstanceState, listener));
        }
    }

    /**
     * Overrides must call super, or verifyWindowFocusCallback throws because windowFocusReceived
     * stays false.
     */
    @CallSuper
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Notify that the focus was received.
        windowFocusReceived = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks, l -> dispatchWindowFocusChanged(hasFocus, l));
    }

    @Override
    public void startActivity(Intent intent) {
        // A blocked intent returns without calling super, so no activity is launched.
        if (interceptActivity(intent)) {
            return;
        }

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same check as startActivity, but the blockers also see requestCode, so one intent may be
        // blocked for one code and allowed for another.
        if (interceptActivityForResult(intent, requestCode)) {
            return;
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (interceptActivity(intent)) {
            return;
        }

        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptActivityForResult(intent, requestCode)) {
            return;
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    // Dispatching methods.

    private void dispatchActivityCreated(LifecycleListener listener) { listener.onActivityCreated(this); }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, LifecycleListener listener) {
        listener.onActivityResult(this, requestCode, resultCode, data);
    }

    private void dispatchCreate(Bundle savedInstanceState, LifecycleListener listener) { listener.onCreate(this, savedInstanceState); }

    private void dispatchDestroy(LifecycleListener listener) { listener.onDestroy(this); }

    private void dispatchDestroyView(LifecycleListener listener) { listener.onDestroyView(this); }

    private void dispatchDetach(LifecycleListener listener) { listener.onDetach(this); }

    private void dispatchPause(LifecycleListener listener) { listener.onPause(this); }

    private void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, LifecycleListener listener) {
        listener.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void dispatchResume(LifecycleListener listener) { listener.onResume(this); }

    private void dispatchSaveInstanceState(Bundle outState, LifecycleListener listener) { listener.onSaveInstanceState(this, outState); }

    private void dispatchStart(LifecycleListener listener) { listener.onStart(this); }

    private void dispatchStop(LifecycleListener listener) { listener.onStop(this); }

    private void dispatchViewCreated(Bundle savedInstanceState, LifecycleListener listener) {
        listener.onViewCreated(this, savedInstanceState);
    }

    private void dispatchViewStateRestored(Bundle savedInstanceState, LifecycleListener listener) {
        listener.onViewStateRestored(this, savedInstanceState);
    }

    private void dispatchWindowFocusChanged(boolean hasFocus, LifecycleListener listener) {
        listener.onWindowFocusChanged(this, hasFocus);
    }

    private boolean interceptActivity(Intent intent) {
        // True as soon as one registered IntentBlocker reports the intent as blocked.
        return CollectionUtils.anyReverse(intentInterceptors, x -> canHandleIntent(intent, x));
    }

    private boolean interceptActivityForResult(Intent intent, int requestCode) {
        return CollectionUtils.anyReverse(intentInterceptors, x -> canHandleForResult(intent, requestCode, x));
    }

    private static boolean canHandleForResult(Intent intent, int requestCode, IntentBlocker x) {
        return x.blocksIntentWithCode(intent, requestCode);
    }

    private static boolean canHandleIntent(Intent intent, IntentBlocker x) {
        return x.blocksIntent(intent);
    }

    @Override
    public Context asContext() {
        // requireContext throws IllegalStateException when the fragment is not attached, so
        // callers must use this only while it is added.
        return requireContext();
    }

    @Override
    public final boolean isHostResumed() {
        // Follows onResume and onPause only: false before the first resume and after each pause.
        return resumed;
    }

    @Override
    public boolean hasWindowFocus() {
        // False when getBaseActivity yields null; otherwise reports the activity's own window
        // focus.
        return getBaseActivity() != null && getBaseActivity().hasWindowFocus();
    }

    @Override
    public boolean isAlive() {
        // SafeRunner.runIfAlive checks this, so its actions run only while the fragment is added
        // and its current view has not reached onDestroyView.
        return isAdded() && !isViewDestroyed();
    }

    @Override
    public boolean isBackPressBlocked() {
        // Back presses are never blocked here; the method is not final, so subclasses may return
        // true.
        return false;
    }

    @Override
    public void removeLifecycleCallbacks(LifecycleListener<BaseFragment2> listener) {
        // Removes one occurrence, which fully removes the listener because adding keeps no
        // duplicates; an unregistered listener leaves the list unchanged.
        lifecycleCallbacks.remove(listener);
    }

    @Nullable
    protected final BaseActivity getBaseActivity() {
        return CollectionUtils.castIfInstance(getActivity(), BaseActivity.class);
    }

    public final boolean isViewDestroyed() {
        // Boolean.TRUE.equals avoids unboxing the null held before the first view, which would
        // throw NullPointerException.
        return Boolean.TRUE.equals(viewDestroyed);
    }
}
