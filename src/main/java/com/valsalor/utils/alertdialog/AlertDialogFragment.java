/*
 * Shows a yes/no dialog whose look and behavior come from a YesNoDialogs.YesNoDialogBuilder passed
 * in through setConfig, which has to be called before the fragment is created. onCreateDialog
 * inflates the layout chosen by the config and applies each flag to its views. It then builds an
 * AlertDialog around that layout and binds both config and dialog to the YesNoLayoutView. Window
 * gravity, width and background are set separately in setupDialog and again in onStart. Each
 * lifecycle hook that finds config null dismisses the fragment instead of showing an unconfigured
 * dialog, and onStop and onDestroyView also dismiss it during a configuration change.
 */
package com.valsalor.utils.alertdialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.card.MaterialCardView;

import mobi.bgn.launcher.R;

import app.util2.ViewUtils;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Set only through setConfig; while it is null the fragment dismisses itself. onCreateDialog
     * empties its customViews list.
     */
    private YesNoDialogs.YesNoDialogBuilder config;
    /**
     * The inflated root, kept so the config and the dialog can be bound to it once the AlertDialog
     * exists.
     */
    private YesNoLayoutView layoutView;

    private void applyWindowSettings(Window window) {
        // Returns with no change when the window, config or decor view is missing. Any exception
        // while touching the window is printed and swallowed, so a failure leaves the dialog shown
        // with whatever settings were already applied.
        if (window == null || config == null || window.getDecorView() == null) return;
        try {
            // Transparent window background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // minWidth holds the window gravity
            if (config.minWidth != 0) {
                // A zero value means no gravity was chosen, so the window keeps its default
                // placement and fullWidth is never applied.
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = config.minWidth;
                window.setAttributes(params);
                if (config.fullWidth) {
                    // Full width uses the display width in pixels with wrapped height, e.g. 1080
                    // px wide on a 1080 px screen. Because this sits inside the gravity branch,
                    // fullWidth with no gravity has no effect.
                    window.setLayout(getResources().getDisplayMetrics().widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A color of 0 means unset and leaves the card as inflated. Otherwise the card gets an opaque
     * near-white fill, a 1dp outline in the color (3 px at density 3) and a black ripple at alpha
     * 0x20, about 12.5%. Only the positive button's text takes the color.
     */
    private void styleButton(int color, MaterialCardView cardView, TextView textView, boolean isPositive) {
        if (color == 0) return;

        cardView.setCardBackgroundColor(0xFFFAFAFA);
        cardView.setStrokeColor(color);
        cardView.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, textView.getResources().getDisplayMetrics()));
        cardView.setRippleColor(ColorStateList.valueOf(0x20000000));

        if (isPositive) {
            textView.setTextColor(color);
        }
    }

    private void inflateCustomMessage(LayoutInflater inflater, View layout) {
        // minHeight here holds a layout resource id, and 0 keeps the stock message view. The
        // custom view is inflated against the message's parent so it gets that parent's kind of
        // layout params, then takes the message's slot. For example, a message at index 1 of 3
        // children is removed, leaving 2, and the new view goes in at index 1. The clamp keeps the
        // index between 0 and the child count.
        if (config.minHeight != 0) {
            View messageTextView = layout.findViewById(R.id.messageTextView);
            ViewGroup parent = (ViewGroup) messageTextView.getParent();

            int layoutRes = config.minHeight;
            View customMessageView = inflater.inflate(layoutRes, parent, false);

            if (customMessageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    && messageTextView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

                ViewGroup.MarginLayoutParams targetParams = (ViewGroup.MarginLayoutParams) messageTextView.getLayoutParams();
                ViewGroup.MarginLayoutParams sourceParams = (ViewGroup.MarginLayoutParams) customMessageView.getLayoutParams();

                targetParams.topMargin = sourceParams.topMargin;
                targetParams.leftMargin = sourceParams.leftMargin;
                targetParams.bottomMargin = sourceParams.bottomMargin;
                targetParams.rightMargin = sourceParams.rightMargin;

                customMessageView.setLayoutParams(sourceParams);
            }

            int oldIndex = parent.indexOfChild(messageTextView);
            parent.removeView(messageTextView);
            parent.addView(customMessageView, Math.max(0, Math.min(oldIndex, parent.getChildCount())), customMessageView.getLayoutParams());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // With no config there is nothing to show, so the fragment queues its own removal.
        // super.onCreate still runs in both branches, as the framework requires.
        // dismissAllowingStateLoss is used because a plain dismiss throws once state has been
        // saved.
        if (config == null) {
            dismissAllowingStateLoss();
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (config == null) {
            dismissAllowingStateLoss();
            // A dialog must still be returned because the method is declared non-null; the
            // fragment is already on its way out.
            return super.onCreateDialog(savedInstanceState);
        }

        LayoutInflater inflater = DialogContextUtils.getDialogInflater(getActivity());
        // The decor view serves only to resolve layout params during inflation, since attachToRoot
        // is false.
        ViewGroup rootView = getActivity() != null ? (ViewGroup) getActivity().getWindow().getDecorView() : null;

        // Inflate main layout
        layoutView = (YesNoLayoutView) inflater.inflate(config.buttonLayout.getLayoutRes(), rootView, false);

        // Find Views
        MaterialCardView permitBtnCard = layoutView.findViewById(R.id.permitButton);
        MaterialCardView negativeBtnCard = layoutView.findViewById(R.id.negativeButton);

        TextView permitBtnText = layoutView.findViewById(R.id.positiveButtonTextView);
        TextView negativeBtnText = layoutView.findViewById(R.id.negativeButtonTextView);
        TextView titleView = layoutView.findViewById(R.id.titleTextView);

        ImageView closeBtn = layoutView.findViewById(R.id.closeImageView);
        ViewGroup buttonContainer = layoutView.findViewById(R.id.bottomContainer);

        // --- Apply Configurations ---

        // Negative Button
        if (config.hideNegativeButton) {
            ViewUtils.setGone(negativeBtnCard);
            // In the horizontal layout the positive button's side margins are zeroed so it is not
            // offset by spacing meant for the hidden neighbour. weightSum 1 is set for both
            // layouts.
            if (config.buttonLayout == YesNoDialogs.ButtonLayout.HORIZONTAL_BUTTONS) {
                ViewUtils.setLeftMarginWhenAttached(permitBtnCard, 0);
                ViewUtils.setRightMarginWhenAttached(permitBtnCard, 0);
            }
            ((LinearLayout) layoutView.findViewById(R.id.buttonContainer)).setWeightSum(1f);
        }

        // Corners
        if (config.cornerStyle != YesNoDialogs.CornerStyle.BOTTOM_CORNERS) {
            // BOTTOM_CORNERS keeps the background from the layout; any other style swaps in its
            // own drawable.
            buttonContainer.setBackground(ContextCompat.getDrawable(layoutView.getContext(), config.cornerStyle.getBackgroundRes()));
        }

        // Title
        if (config.hideTitle) {
            ViewUtils.setGone(layoutView.findViewById(R.id.titleTextView));
        }

        // Message Links
        if (config.clickableLinks) {
            // This looks up the stock message view, so it has to run before inflateCustomMessage,
            // which may remove that view. LinkMovementMethod is what makes spans in the text
            // respond to taps.
            TextView msg = layoutView.findViewById(R.id.messageTextView);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Padded transparent background
        if (config.transparentBackground) {
            // The same padding on all four sides shows through as a transparent margin around the
            // content.
            layoutView.setPadding(config.backgroundPadding, config.backgroundPadding, config.backgroundPadding, config.backgroundPadding);
            layoutView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Close Button
        if (!config.hideCloseButton) ViewUtils.setVisible(closeBtn);

        // Theme Color
        if (config.themeColor != 0) {
            // SRC_IN keeps the drawable's shape and alpha but paints it in the theme color. The
            // ripple is Color.WHITE & 0x40FFFFFF, which equals 0x40FFFFFF: white at 64/255, about
            // 25% alpha.
            titleView.getBackground().setColorFilter(new PorterDuffColorFilter(config.themeColor, PorterDuff.Mode.SRC_IN));
            permitBtnCard.setCardBackgroundColor(config.themeColor);
            permitBtnCard.setRippleColor(ColorStateList.valueOf(Color.WHITE & 0x40FFFFFF));
        }

        // Custom Views
        if (!config.customViews.isEmpty()) {
            // A View can have only one parent, so the list is cleared after adding. A second
            // onCreateDialog with the same config then adds none, instead of trying to add views
            // that are already attached.
            for (View v : config.customViews) {
                buttonContainer.addView(v);
            }
            config.customViews.clear();
        }

        // Negative Icon
        if (config.negativeButtonIcon != null) {
            ImageView negIcon = layoutView.findViewById(R.id.negativeButtonIcon);
            negIcon.setImageDrawable(config.negativeButtonIcon);
            negIcon.setVisibility(View.VISIBLE);
        }

        // Buttons Styling
        styleButton(config.positiveButtonColor, permitBtnCard, permitBtnText, true);
        styleButton(config.negativeButtonColor, negativeBtnCard, negativeBtnText, false);

        // Replace the message view with a custom layout
        inflateCustomMessage(inflater, layoutView);

        // Build Dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layoutView)
                .setCancelable(config.cancelable)
                .setOnDismissListener(config.onDismissListener)
                .setOnCancelListener(config.onCancelListener)
                .create();

        // Bind config to the layout
        layoutView.setTo(config);
        // Binding happens only after create(), since the dialog instance does not exist earlier.
        layoutView.setAlertDialog(dialog);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so it must match
        // the builder's setting.
        setCancelable(config.cancelable);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // During a configuration change the dialog is dismissed rather than carried over to the
        // recreated activity.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            dismissAllowingStateLoss();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        try {
            // super.onStart shows the dialog. A BadTokenException means the activity's window
            // token is no longer valid, so the fragment is dismissed instead of crashing.
            super.onStart();
        } catch (WindowManager.BadTokenException badToken) {
            dismissAllowingStateLoss();
        }
        // Re-apply window settings
        if (config != null && getDialog() != null && getDialog().getWindow() != null) {
            applyWindowSettings(getDialog().getWindow());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fragment without config, or one stopping for a configuration change, is removed here
        // rather than kept.
        if (config == null || (getActivity() != null && getActivity().isChangingConfigurations())) {
            dismissAllowingStateLoss();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        if (config == null) {
            dismissAllowingStateLoss();
            super.setupDialog(dialog, style);
        } else {
            super.setupDialog(dialog, style);
            // Dialog holds a single show listener, so the fallback below replaces any show
            // listener already set on the dialog.
            if (dialog.getWindow() != null) {
                applyWindowSettings(dialog.getWindow());
            } else {
                // Apply once the dialog is shown
                dialog.setOnShowListener((d) -> applyWindowOnShow(dialog, d));
            }
        }
    }

    /**
     * Runs once: after applying the settings it clears itself as the show listener, so later shows
     * do not reapply them here; onStart still does.
     */
    private void applyWindowOnShow(Dialog dialog, DialogInterface d) {
        applyWindowSettings(dialog.getWindow());
        dialog.setOnShowListener(null); // Remove listener
    }

    /**
     * Must be called before the fragment is created. The builder is held by reference, and its
     * customViews list is emptied when the dialog is built.
     */
    public void setConfig(YesNoDialogs.YesNoDialogBuilder config) {
        this.config = config;
    }

    // DialogFragment puts its own cancel and dismiss listeners on the dialog; these pass them on.
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // super runs first so the fragment's own cancel handling finishes before the config's
        // listener is called.
        if (config != null && config.onCancelListener != null) config.onCancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (config != null && config.onDismissListener != null) config.onDismissListener.onDismiss(dialog);
    }
}
