package com.syvano.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

/**
 * A lifecycle listener that forwards the first of its final callbacks, once, to {@link #onDestroy(LifecycleHost)}.
 */
public abstract class LifecycleAdapter<T extends LifecycleHost<?>> implements LifecycleListener<T> {
    /**
     * Set on the first terminal callback so onDestroy runs at most once per adapter instance.
     */
    private boolean handled = false;

    /**
     * Any later onCreateView, onDestroyView or onAttach calls are dropped after the first.
     */
    private void notifyOnce(@NonNull T source) {
        if(handled) return;
        handled = true;
        onDestroy(source);
    }

    /**
     * Invoked once, on the first of {@link #onCreateView(LifecycleHost)}, {@link #onDestroyView(LifecycleHost)}
     * or {@link #onAttach(LifecycleHost)}.
     *
     * @param source The source which invoked destroy.
     */
    @Override
    public abstract void onDestroy(@NonNull T source);

    @Override
    public boolean onKeyEvent(LifecycleHost host, @NonNull KeyEvent event) {
        return LifecycleCallbackDefaults.onKeyEvent(this, host, event);
    }

    /**
     * Final so subclasses cannot bypass the once-only forwarding.
     */
    @Override
    public final void onCreateView(@NonNull T source) {
        notifyOnce(source);
    }

    @Override
    public final void onDestroyView(@NonNull T source) {
        notifyOnce(source);
    }

    /**
     * Callbacks not routed to onDestroy are delegated to shared default behaviour.
     */
    @Override
    public void onCreate(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onCreate(this, host, savedInstanceState);
    }

    @Override
    public void onViewDestroyed(LifecycleHost host) {
        LifecycleCallbackDefaults.onViewDestroyed(this, host);
    }

    @Override
    public void onSaveInstanceState(LifecycleHost host, @NonNull Bundle outState) {
        LifecycleCallbackDefaults.onSaveInstanceState(this, host, outState);
    }

    @Override
    public void onRequestPermissionsResult(LifecycleHost host, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LifecycleCallbackDefaults.onRequestPermissionsResult(this, host, requestCode, permissions, grantResults);
    }

    @Override
    public void onViewStateRestored(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onViewStateRestored(this, host, savedInstanceState);
    }

    @Override
    public void onActivityResult(LifecycleHost host, int requestCode, int resultCode, Intent data) {
        LifecycleCallbackDefaults.onActivityResult(this, host, requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(LifecycleHost host, Bundle savedInstanceState) {
        LifecycleCallbackDefaults.onViewCreated(this, host, savedInstanceState);
    }

    @Override
    public void onActivityCreated(LifecycleHost host) {
        LifecycleCallbackDefaults.onActivityCreated(this, host);
    }

    @Override
    public void onStart(LifecycleHost host) {
        LifecycleCallbackDefaults.onStart(this, host);
    }

    @Override
    public void onResume(LifecycleHost host) {
        LifecycleCallbackDefaults.onResume(this, host);
    }

    @Override
    public void onPause(LifecycleHost host) {
        LifecycleCallbackDefaults.onPause(this, host);
    }

    @Override
    public void onWindowFocusChanged(LifecycleHost host, boolean hasWindowFocus) {
        LifecycleCallbackDefaults.onWindowFocusChanged(this, host, hasWindowFocus);
    }

    @Override
    public void onStop(LifecycleHost host) {
        LifecycleCallbackDefaults.onStop(this, host);
    }

    /**
     * Also final, and like onCreateView and onDestroyView it funnels into notifyOnce.
     */
    @Override
    public final void onAttach(@NonNull T source) {
        notifyOnce(source);
    }

    @Override
    public void onDetach(LifecycleHost host) {
        LifecycleCallbackDefaults.onDetach(this, host);
    }
}
