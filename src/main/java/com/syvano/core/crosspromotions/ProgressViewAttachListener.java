/*
 * Removes a progress overlay from its window manager 10 seconds after it is attached. If the view
 * is detached first, the pending removal is cancelled and the listener unregisters itself.
 */
package com.syvano.core.crosspromotions;

import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import app.util2.CollectionUtils;

class ProgressViewAttachListener implements View.OnAttachStateChangeListener {
    final View view;
    final Runnable removeRunnable;
    final WindowManager manager;

    // Safety method to clean up the progress view after 10 seconds.
    ProgressViewAttachListener(View view, WindowManager manager) {
        this.view = view;
        this.manager = manager;
        // One runnable instance is kept so that the exact reference that was posted can later be
        // cancelled.
        this.removeRunnable = () -> removeViewSafely(view, manager);
    }

    private static void removeViewSafely(View view, WindowManager manager) {
        // Skips views that are already detached. Removal errors are ignored, since the finish task
        // in CrossPromotionOpener may remove the same view.
        if (view != null && ViewCompat.isAttachedToWindow(view)) {
            try {
                manager.removeViewImmediate(view);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // After 10 seconds, remove the progress view from the UI.
        CollectionUtils.postDelayedMain(10_000, removeRunnable);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        CollectionUtils.cancelMainThread(removeRunnable);
        v.removeOnAttachStateChangeListener(this);
    }
}
