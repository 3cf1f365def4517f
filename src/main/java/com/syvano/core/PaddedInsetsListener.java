/*
 * Does the same inset work as the plain listener, and on the first call also pads the top of each
 * view listed in paddedIds by the status bar height. The first call records the top inset in
 * owner.statusBarHeight and calls onInsetsApplied. It optionally pads the content view, records
 * the identity of each padded view in paddedViewKeys, and runs the owner's deferred create tasks.
 * Every call sets the root's bottom padding and returns the insets with the top consumed.
 */
package com.syvano.core;

import android.view.View;
import android.view.WindowInsets;

import app.util2.ViewUtils;
import app.util2.CollectionUtils;

class PaddedInsetsListener implements View.OnApplyWindowInsetsListener {
    final BaseActivity owner;
    final boolean padView;
    final View contentView;
    final int[] paddedIds;
    final View rootView;
    private boolean applied;

    PaddedInsetsListener(BaseActivity owner, boolean padView, View contentView, int[] paddedIds, View rootView) {
        this.owner = owner;
        this.padView = padView;
        this.contentView = contentView;
        this.paddedIds = paddedIds;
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
            // paddedIds must not be null. An empty array leaves only the optional content-view
            // padding. Each id is looked up once, at the first call, so its view must already be
            // in the activity's hierarchy by then.
            for (int id : paddedIds) {
                View v2 = owner.findViewById(id);
                owner.paddedViewKeys.add(CollectionUtils.objectIdentityString(v2));
                ViewUtils.addTopPadding(v2, owner.statusBarHeight);
            }
            owner.getWindow().setStatusBarColor(0);
            owner.dispatchCreatedTasks();
            // The flag keeps repeated inset passes from padding the listed views again.
            applied = true;
        }

        ViewUtils.setBottomPadding(rootView, insets.getSystemWindowInsetBottom());
        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
