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
     * Any later onDestroyView calls are dropped after the first.
     */
    private void notifyOnce(@NonNull T source) {
        if(handled) return;
        handled = true;
        onDestroy(source);
    }

    /**
     * Invoked once on the first {@link #onDestroyView(LifecycleHost)}, and by hosts that dispatch
     * their own destroy.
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
     * A start callback, so it does not run the teardown; delegated like the callbacks below.
     */
    @Override
    public void onCreateView(@NonNull T source) {
        LifecycleCallbackDefaults.onCreateView(this, source);
    }

    /**
     * Final so subclasses cannot bypass the once-only forwarding.
     */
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
     * Like onCreateView, a start callback that does not run the teardown.
     */
    @Override
    public void onAttach(@NonNull T source) {
        LifecycleCallbackDefaults.onAttach(this, source);
    }

    @Override
    public void onDetach(LifecycleHost host) {
        LifecycleCallbackDefaults.onDetach(this, host);
    }
}
