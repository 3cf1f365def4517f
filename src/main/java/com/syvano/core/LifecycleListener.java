package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the lifecycle events of a {@link LifecycleHost}.
 */
@SuppressWarnings({"unused", "unchecked"})
public interface LifecycleListener<T extends LifecycleHost> {

    /**
     * Called when the fragment gets destroyed.
     * @param host The fragment reference.
     */
    default void onDestroy(@NonNull T host) {
    }

    /**
     * Called when the view state got restored.
     * @param host The fragment reference.
     * @param savedInstanceState The saved instance state.
     */
    default void onViewStateRestored(@NonNull T host, @NonNull Bundle savedInstanceState) {
    }

    /**
     * Called when a key event is triggered.
     * @param host The fragment reference.
     * @param keyEvent The key event details.
     */
    default boolean onKeyEvent(@NonNull T host, @NonNull KeyEvent keyEvent) {
        return false;
    }

    /**
     * Called when the fragment is resumed.
     * @param host The fragment reference.
     */
    default void onResume(@NonNull T host) {
    }

    /**
     * Called when the instance state is saved.
     * @param host The fragment reference.
     * @param saveInstanceState The saved state.
     */
    default void onSaveInstanceState(@NonNull T host, @NonNull Bundle saveInstanceState) {
    }

    /**
     * Called when the fragment is detached.
     * @param host The fragment reference.
     */
    default void onDetach(@NonNull T host) {
    }

    /**
     * Called when the fragment is paused.
     * @param host The fragment reference.
     */
    default void onPause(@NonNull T host) {
    }

    /**
     * Called when the activity of the fragment is created.
     * @param host The fragment reference.
     */
    default void onActivityCreated(@NonNull T host) {
    }

    /**
     * Called when the window focus changes.
     * @param host The fragment reference.
     * @param hasFocus Whether the window is focused.
     */
    default void onWindowFocusChanged(@NonNull T host, boolean hasFocus) {
    }

    /**
     * Called when the fragment is started.
     * @param host The fragment reference.
     */
    default void onStart(@NonNull T host) {
    }

    /**
     * Called when the fragment is stopped.
     * @param host The fragment reference.
     */
    default void onStop(@NonNull T host) {
    }

    // Called when the fragment view is being created.
    default void onCreateView(@NonNull T host) {
    }

    /**
     * Called when the fragment view is destroyed.
     * @param host The fragment reference.
     */
    default void onDestroyView(@NonNull T host) {
    }

    /**
     * Called when the dialog is dismissed.
     * @param host The dialog reference.
     */
    default void onDismiss(@NonNull T host) {
    }

    /**
     * Called when a request permission was called and the result was given.
     * @param host The fragment reference.
     * @param requestCode The code that identifies the permission call.
     * @param permissions The list with all permission requested.
     * @param grantResults The list with all results for the permissions requested.
     */
    default void onRequestPermissionsResult(@NonNull T host, int requestCode,
                                    @NonNull String[] permissions,
                                    @NonNull int[] grantResults) {
    }

    /**
     * Called when the view was created.
     * @param host The fragment reference.
     * @param savedInstanceState The state of the fragment.
     */
    default void onViewCreated(@NonNull T host, @Nullable Bundle savedInstanceState) {
    }

    /**
     * Called when a result arrives from an activity started for result.
     * @param host The fragment reference.
     * @param requestCode The code that identifies the request.
     * @param resultCode The code for the result.
     * @param data The result intent.
     */
    default void onActivityResult(@NonNull T host, int requestCode, int resultCode,
                          @Nullable Intent data) {
    }

    /**
     * Called when the fragment is created.
     * @param host The fragment reference.
     * @param savedInstanceState The state of the fragment.
     */
    default void onCreate(@NonNull T host, @Nullable Bundle savedInstanceState) {
    }

    // Called when the fragment is attached to its host.
    default void onAttach(@NonNull T host) {
    }

    // Called when the back button is pressed.
    default void onBackPressed(@NonNull T host) {
    }

    // Called when the fragment view is destroyed.
    default void onViewDestroyed(@NonNull T host) {
    }

    // Called after the host has been destroyed.
    default void onDestroyed(@NonNull T host) {
    }

    // Called after the host's onResume has finished.
    default void onPostResume(@NonNull T host) {
    }

    // Called after the host's onCreate has finished.
    default void onPostCreate(@NonNull T host, @Nullable Bundle savedInstanceState) {
    }

    // Called when the user touches or types in the host.
    default void onUserInteraction(@NonNull T host) {
    }

    // Called when the user is about to leave the host.
    default void onUserLeaveHint(@NonNull T host) {
    }

    // Called when the system runs low on memory.
    default void onLowMemory(@NonNull T host) {
    }

    // Called when the host restores its saved state.
    default void onRestoreInstanceState(@NonNull T host, @Nullable Bundle savedInstanceState) {
    }

    // Called when the host's content view changed.
    default void onContentChanged(@NonNull T host) {
    }
}
