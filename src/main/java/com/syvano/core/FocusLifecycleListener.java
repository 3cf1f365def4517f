package com.syvano.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/*
This class tracks the window focus of a host and reports when the focus is gained.

@Param : DialogHost : Fragment or activity.
 */
@SuppressWarnings("unused")
public abstract class FocusLifecycleListener implements LifecycleListener {
    /**
     * Host this listener registered itself with; getSafeContext reads it, while the lifecycle
     * methods act on the owner passed to each callback.
     */
    private final DialogHost fragment;
    /**
     * True once onFocusGained has fired in the current resume cycle, so a later focus change
     * before the next pause does not report again.
     */
    private boolean focusHandled = false;
    /**
     * Last known window focus; a report needs a change from false to true, so repeated "true"
     * events are ignored.
     */
    private boolean hadWindowFocus = false;
    /**
     * Set in onCreate when a saved state exists and cleared only in pauseFocus, so no focus is
     * reported until the restored host has paused once.
     */
    private boolean stateRestored = false;

    /**
     * If you pass a fragment here, it will add listener in it.
     * @param fragment fragment.
     */
    public FocusLifecycleListener(DialogHost fragment) {
        this.fragment = fragment;
        // Registering here ties this listener to the host from construction; it unregisters itself
        // in onDestroy.
        fragment.addLifecycleCallbacks(this);
    }

    /**
     * We are receiving context from fragment.
     * @return fragment context, or null if the fragment is not added.
     */
    protected final Context getSafeContext() {
        // Returns null instead of the fragment's context when it is not added, so callers must
        // handle null.
        return fragment.isAdded() ? fragment.getContext() : null;
    }

    /**
     * Fragment Pause
     * @param host activity or a fragment.
     */
    public void pauseFocus(@NonNull DialogHost host) {
        // Clearing both flags lets the next resume or focus gain report again, including after a
        // restored start.
        focusHandled = false;
        stateRestored = false;
        // Saving the focus at pause means a window that kept focus will not trigger updateFocus
        // again after resuming.
        hadWindowFocus = host.hasWindowFocus();
    }

    /**
     * Resume Method.
     * @param host activity or a fragment.
     */
    public void resumeFocus(@NonNull DialogHost host) {
        // Focus is only reported here when the state was not restored.
        if (!stateRestored && host.hasWindowFocus()) {
            // Resuming with focus already present produces no change event, so the report has to
            // happen here.
            onFocusGained();
            focusHandled = true;
        }

        // Refreshed even when nothing was reported, so updateFocus compares against the focus at
        // resume.
        hadWindowFocus = host.hasWindowFocus();
    }

    /**
     * Update Focus.
     * @param host activity or fragment.
     * @param hasFocus whether the window has focus.
     */
    public void updateFocus(@NonNull DialogHost host, boolean hasFocus) {
        // Reports only a false-to-true change while resumed, not restored, and not already
        // reported in this cycle.
        if (hasFocus && !hadWindowFocus && !stateRestored && host.isHostResumed()
                && !focusHandled) {
            onFocusGained();
            focusHandled = true;
        }

        // Always recorded, including losses, so the next gain is seen as a change.
        hadWindowFocus = hasFocus;
    }

    /**
     * Called when the host gains window focus.
     */
    public abstract void onFocusGained();

    /**
     * onDestroy method.
     * @param owner activity or a fragment.
     */
    @Override
    public void onDestroy(@NonNull LifecycleHost owner) {
        // The owner is cast to DialogHost, so only DialogHost owners may deliver this callback.
        unregister((DialogHost) owner);
    }

    /**
     * On key event down.
     * @param owner activity or a fragment.
     * @param keyEvent key event.
     * @return return value.
     */
    @Override
    public boolean onKeyEvent(LifecycleHost owner, KeyEvent keyEvent) {
        return LifecycleCallbackDefaults.onKeyEvent(this, owner, keyEvent);
    }

    /**
     * Restore state of fragment or activity.
     * @param owner activity or fragment.
     * @param savedInstanceState State that is saved.
     */
    @Override
    public void onViewStateRestored(LifecycleHost owner, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onViewStateRestored(this, owner, savedInstanceState);
    }

    /**
     * Resume method.
     * @param owner activity or fragment.
     */
    @Override
    public void onResume(@NonNull LifecycleHost owner) {
        // The owner must be a DialogHost; any other owner causes a ClassCastException.
        resumeFocus((DialogHost) owner);
    }

    /**
     * Save the instance of activity or fragment.
     * @param owner activity or fragment.
     * @param saveInstanceState State saved.
     */
    @Override
    public void onSaveInstanceState(LifecycleHost owner, Bundle saveInstanceState) {
        LifecycleCallbackDefaults.onSaveInstanceState(this, owner, saveInstanceState);
    }

    /**
     * Detach the fragment.
     * @param owner activity or fragment.
     */
    @Override
    public void onDetach(LifecycleHost owner) {
        LifecycleCallbackDefaults.onDetach(this, owner);
    }

    /**
     * Pause the fragment.
     * @param owner activity or fragment.
     */
    @Override
    public void onPause(@NonNull LifecycleHost owner) {
        // Runs on every pause, which ends the restored state and resets the once-per-cycle report.
        pauseFocus((DialogHost) owner);
    }

    /**
     * onActivityCreated
     * @param owner activity or fragment.
     */
    @Override
    public void onActivityCreated(LifecycleHost owner) {
        LifecycleCallbackDefaults.onActivityCreated(this, owner);
    }

    /**
     * Update about focus change.
     * @param owner activity or fragment.
     * @param focus focus true or not.
     */
    @Override
    public void onWindowFocusChanged(@NonNull LifecycleHost owner, boolean focus) {
        updateFocus((DialogHost) owner, focus);
    }

    /**
     * onStart method.
     * @param owner activity or fragment.
     */
    @Override
    public void onStart(@NonNull LifecycleHost owner) {
        // Starting only syncs the known focus without reporting, so a gain that happened while
        // stopped is not reported until resume.
        refreshFocusState((DialogHost) owner);
    }

    /**
     * onStop method.
     * @param owner activity or fragment.
     */
    @Override
    public void onStop(LifecycleHost owner) {
        LifecycleCallbackDefaults.onStop(this, owner);
    }

    /**
     * onCreateView method.
     * @param owner activity or fragment.
     */
    @Override
    public void onCreateView(LifecycleHost owner) {
        LifecycleCallbackDefaults.onCreateView(this, owner);
    }

    /**
     * onDestroyView method.
     * @param owner activity or fragment.
     */
    @Override
    public void onDestroyView(LifecycleHost owner) {
        LifecycleCallbackDefaults.onDestroyView(this, owner);
    }

    /**
     * Result of a permission request.
     * @param owner activity ar fragment.
     * @param requestCode request code.
     * @param permissions permissions.
     * @param grantResults grant result.
     */
    @Override
    public void onRequestPermissionsResult(LifecycleHost owner, int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        LifecycleCallbackDefaults.onRequestPermissionsResult(this, owner, requestCode,
                permissions, grantResults);
    }

    /**
     * onView Created.
     * @param owner activity or fragment.
     * @param savedInstanceState State of view.
     */
    @Override
    public void onViewCreated(LifecycleHost owner, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onViewCreated(this, owner, savedInstanceState);
    }

    /**
     * Result of activity.
     * @param owner activity or fragment.
     * @param requestCode request code.
     * @param resultCode result code.
     * @param result intent.
     */
    @Override
    public void onActivityResult(LifecycleHost owner, int requestCode, int resultCode,
                                 @Nullable Intent result) {
        LifecycleCallbackDefaults.onActivityResult(this, owner, requestCode,
                resultCode, result);
    }

    @Override
    public void onCreate(@NonNull LifecycleHost owner, @Nullable Bundle savedInstanceState) {
        // Must run before onResume so that a restored host skips the report on resume.
        readSavedState((DialogHost) owner, savedInstanceState);
    }

    @Override
    public void onAttach(LifecycleHost owner) {
        LifecycleCallbackDefaults.onAttach(this, owner);
    }

    @Override
    public void onDestroyed(LifecycleHost owner) {
        LifecycleCallbackDefaults.onDestroyed(this, owner);
    }

    /**
     * Read the save state.
     * @param host activity or fragment.
     * @param savedState saved state.
     */
    public void readSavedState(@NonNull DialogHost host, @Nullable Bundle savedState) {
        // A non-null state means the host was restored.
        stateRestored = savedState != null;
    }

    /**
     * Removing lifecycle from fragment.
     * @param host activity or fragment.
     */
    public void unregister(@NonNull DialogHost host) {
        // Removes only this listener; other listeners on the host keep receiving events.
        host.removeLifecycleCallbacks(this);
    }

    /**
     * Focus update method.
     * @param host activity or fragment.
     */
    public void refreshFocusState(@NonNull DialogHost host) {
        // Overwrites the last known focus so stale state from before a stop does not count as a
        // change.
        hadWindowFocus = host.hasWindowFocus();
    }
}
