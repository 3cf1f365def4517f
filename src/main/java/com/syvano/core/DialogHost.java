package com.syvano.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A lifecycle host backed by a fragment.
 * @param <T> The type of the fragment.
 */
public interface DialogHost<T extends Fragment & LifecycleHost<?>> extends LifecycleHost<T> {
    /**
     * Returns child fragment manager of the host.
     * @return The host's child fragment manager.
     */
    @NonNull
    FragmentManager getChildFragmentManager();

    /**
     * Returns the host's context.
     * @return The host's context.
     */
    @Nullable
    Context getContext();

    /**
     * Returns {@code true} if the host is resumed, {@code false} otherwise.
     * @return {@code true} if the host is resumed, {@code false} otherwise.
     */
    boolean isHostResumed();

    /**
     * Returns {@code true} if the host view is focused, {@code false} otherwise.
     * @return {@code true} if the host view is focused, {@code false} otherwise.
     */
    boolean hasWindowFocus();

    /**
     * Returns {@code true} if the host fragment is added to the activity, {@code false} otherwise.
     * @return {@code true} if the host fragment is added to the activity, {@code false} otherwise.
     */
    boolean isAdded();

    /**
     * Invoked when the focus of the host fragment is changed.
     * @param hasFocus {@code true} if the host gets focus, {@code false} otherwise.
     */
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * Tells whether pressing the back button should do its default functionality.
     * @return True if back press is blocked, false otherwise.
     */
    boolean isBackPressBlocked();
}
