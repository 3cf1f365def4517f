/*
 * A dialog fragment that inflates the verify layout and shows one message with an optional
 * progress indicator. Callers show it through a fragment manager, update the message with
 * showMessage or tryShow while it is attached, and close it with dismissDialog. Each of these
 * calls returns a boolean that says whether it took effect.
 */
package com.syvano.purchases;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.syvano.core.BaseDialogFragment;

/**
 * The blocking dialog shown while purchases are verified. It shows one message, with a progress
 * indicator while work goes on; the purchase code swaps the message for the result.
 */
public class BGNVerifyDialog extends BaseDialogFragment {
    private int skuFlag = -1;

    @Override
    protected int getLayoutId(Context context) {
        return R.layout.purchase_verify_dialog;
    }

    /**
     * Returns the result of showSafely, so callers can tell whether the dialog was actually shown.
     */
    public boolean show(FragmentManager fragmentManager) {
        return showSafely(fragmentManager);
    }

    public boolean dismissDialog() {
        return dismissSafely();
    }

    /**
     * Shows the message, with the progress indicator when inProgress is set. False when the dialog
     * is not on screen, so the caller can show the message another way.
     */
    public boolean showMessage(@StringRes int textRes, boolean inProgress) {
        // Both checks are needed: getView is null before the view is created and after it is
        // destroyed, and then there would be no views to update.
        View view = getView();
        if (!isAdded() || view == null) {
            return false;
        }
        ((TextView) view.findViewById(R.id.purchase_verify_message)).setText(textRes);
        view.findViewById(R.id.purchase_verify_progress).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * Behaves exactly like showMessage, including returning false when the dialog is not on
     * screen.
     */
    public boolean tryShow(@StringRes int textRes, boolean inProgress) {
        return showMessage(textRes, inProgress);
    }

    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        setDismissListener(listener);
    }

    /** The flag (SkuFlags) of the product being verified; -1 when unknown. */
    public void setSkuFlag(int skuFlag) {
        this.skuFlag = skuFlag;
    }
}
