/*
 * One-shot hook: when the watched dialog is destroyed, it unregisters itself from that dialog and
 * then runs the stored action, so the action fires once per registration.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;

import com.syvano.core.BaseDialogFragment;
import com.syvano.core.LifecycleListener;

class DialogLifecycleListener implements LifecycleListener<BaseDialogFragment> {
    final BGNVerifyDialog dialog;
    final Runnable action;

    @Override
    public void onDestroy(@NonNull BaseDialogFragment dialog) {
        this.dialog.removeLifecycleCallbacks(this);
        action.run();
    }

    DialogLifecycleListener(BGNVerifyDialog dialog, Runnable action) {
        this.dialog = dialog;
        this.action = action;
    }
}
