/*
 * Collects static handlers, one for each event a LifecycleListener can receive from a
 * LifecycleHost, so callers can delegate to them when an event needs no handling. Every method
 * ignores its arguments, touches no state and has no side effect. onKeyEvent is the only method
 * with a result, and it always returns false. The listener and host parameters are raw types, so
 * any listener can be passed with a host of any fragment or activity type. The class is final and
 * has only static members, so calls go through the class name.
 */
package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * No-op default handlers that take a {@link LifecycleListener} and its {@link LifecycleHost}.
 *
 * @param <T> The type of the lifecycle host.
 */
public final class LifecycleCallbackDefaults<T extends LifecycleHost> {

    public static void onAttach(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onCreate(LifecycleListener listener, @NonNull LifecycleHost holder, @Nullable Bundle savedInstanceState) {
        // does nothing
    }

    public static void onCreateDialog(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onActivityCreated(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onCreateView(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onViewCreated(LifecycleListener listener, @NonNull LifecycleHost holder, @NonNull Bundle savedInstanceState) {
        // does nothing
    }

    public static void onViewStateRestored(LifecycleListener listener, @NonNull LifecycleHost holder, @Nullable Bundle savedInstanceState) {
        // does nothing
    }

    public static void onStart(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onRequestPermissionsResult(LifecycleListener listener, @NonNull LifecycleHost holder, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // does nothing
    }

    public static void onResume(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onWindowFocusChanged(LifecycleListener listener, @NonNull LifecycleHost holder, boolean focus) {
        // does nothing
    }

    public static void onPause(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    /**
     * The bundle is not written to, so delegating here saves no listener state.
     */
    public static void onSaveInstanceState(LifecycleListener listener, @NonNull LifecycleHost holder, @Nullable Bundle outState) {
        // does nothing
    }

    public static void onStop(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onDestroyView(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onDestroy(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onDetach(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    /**
     * Sits beside onDestroyView and does nothing in the same way.
     */
    public static void onViewDestroyed(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    /**
     * Sits beside onDestroy and does nothing in the same way.
     */
    public static void onDestroyed(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onActivityResult(LifecycleListener listener, @NonNull LifecycleHost holder, int requestCode, int resultCode, @Nullable Intent data) {
        // does nothing
    }

    /**
     * The key event is never inspected.
     */
    public static boolean onKeyEvent(LifecycleListener listener, @NonNull LifecycleHost holder, @NonNull KeyEvent event) {
        // Always false, whatever event is passed.
        return false;
    }

    public static void onPostResume(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onPostCreate(LifecycleListener listener, @NonNull LifecycleHost holder, @Nullable Bundle savedInstanceState) {
        // does nothing
    }

    public static void onUserInteraction(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onUserLeaveHint(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    /**
     * Does nothing, so delegating here neither consumes nor redirects the back press.
     */
    public static void onBackPressed(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onLowMemory(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }

    public static void onRestoreInstanceState(LifecycleListener listener, @NonNull LifecycleHost holder, @Nullable Bundle savedInstanceState) {
        // does nothing
    }

    public static void onContentChanged(LifecycleListener listener, @NonNull LifecycleHost holder) {
        // does nothing
    }
}
