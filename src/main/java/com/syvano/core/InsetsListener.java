/*
 * Handles window insets for a content view that BaseActivity lays out edge-to-edge. The first call
 * records the top inset in owner.statusBarHeight and calls onInsetsApplied. If padView is set, it
 * also pads the content view's top and records the view's identity in paddedViewKeys. It then runs
 * the owner's deferred create tasks. Every call sets the root view's bottom padding.
 */
package com.syvano.core;

import android.view.View;
import android.view.WindowInsets;

import app.util2.ViewUtils;
import app.util2.CollectionUtils;

class InsetsListener implements View.OnApplyWindowInsetsListener {
    final BaseActivity owner;
    final boolean padView;
    final View contentView;
    final View rootView;
    private boolean applied;

    InsetsListener(BaseActivity owner, boolean padView, View contentView, View rootView) {
        this.owner = owner;
        this.padView = padView;
        this.contentView = contentView;
        this.rootView = rootView;
        this.applied = false;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (!applied) {
            owner.statusBarHeight = insets.getSystemWindowInsetTop();
            owner.onInsetsApplied();
            if (padView) {
                owner.paddedViewKeys.add(CollectionUtils.objectIdentityString(contentView));
                ViewUtils.addTopPadding(contentView, owner.statusBarHeight);
            }
            owner.getWindow().setStatusBarColor(0);
            owner.dispatchCreatedTasks();
            // Set only after the one-time work is done, so later inset passes only update the
            // bottom padding.
            applied = true;
        }

        ViewUtils.setBottomPadding(rootView, insets.getSystemWindowInsetBottom());
        // The top inset is replaced with 0 so children do not apply the status bar height a second
        // time. Left, right and bottom are passed on unchanged.
        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
