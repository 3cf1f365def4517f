/*
 * The static entry points create a YesNoDialogBuilder bound to one fragment manager: the
 * activity's support manager or a fragment's child manager. The builder's setters only record
 * values in package-private fields and return the builder for chaining, and nothing is checked.
 * show() gives the builder to a new AlertDialogFragment, applies a style when one was set, and
 * shows the fragment under one fixed tag.
 */
package com.valsalor.utils.alertdialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import mobi.bgn.launcher.R;

/**
 * Yes/no dialogs: a builder collects the texts, listeners and looks, and show() puts an
 * AlertDialogFragment with it on the activity's or fragment's fragment manager.
 */
public final class YesNoDialogs {
    /**
     * Fragment tag shared by every dialog shown through these builders.
     */
    private static final String TAG = "YesNoDialog";

    private YesNoDialogs() {
    }

    public static YesNoDialogBuilder forActivity(FragmentActivity activity) {
        return new YesNoDialogBuilder(activity.getSupportFragmentManager());
    }

    public static YesNoDialogBuilder forFragment(Fragment fragment) {
        // The child manager ties the dialog to this fragment's lifecycle rather than the
        // activity's.
        return new YesNoDialogBuilder(fragment.getChildFragmentManager());
    }

    /** The dialog's layout: buttons side by side or one under the other. */
    public enum ButtonLayout {
        HORIZONTAL_BUTTONS(R.layout.dialog_yes_no_horizontal),
        VERTICAL_BUTTONS(R.layout.dialog_yes_no_vertical);

        @LayoutRes
        private final int layoutRes;

        ButtonLayout(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }

        @LayoutRes
        public int getLayoutRes() {
            return layoutRes;
        }
    }

    /** Background of the button area; BOTTOM_CORNERS is the layouts' own. */
    public enum CornerStyle {
        BOTTOM_CORNERS(R.drawable.yes_no_bottom_corners),
        NO_CORNERS(R.drawable.yes_no_no_corners);

        @DrawableRes
        private final int backgroundRes;

        CornerStyle(@DrawableRes int backgroundRes) {
            this.backgroundRes = backgroundRes;
        }

        @DrawableRes
        public int getBackgroundRes() {
            return backgroundRes;
        }
    }

    /**
     * Built only through forActivity or forFragment, since the constructor is package-private.
     * show() can run more than once, and each call shows a new fragment with the same builder.
     */
    public static class YesNoDialogBuilder {
        private final FragmentManager fragmentManager;

        // Read by AlertDialogFragment.
        /** Window gravity; 0 keeps the window's own. */
        int minWidth;
        /** Full screen width; applied together with a gravity. */
        boolean fullWidth;
        /** Layout that takes the message view's place; 0 keeps the message view. */
        @LayoutRes
        int minHeight;
        /**
         * Defaults when no setter runs: horizontal buttons and bottom corners, while
         * hideCloseButton and cancelable start true.
         */
        ButtonLayout buttonLayout = ButtonLayout.HORIZONTAL_BUTTONS;
        CornerStyle cornerStyle = CornerStyle.BOTTOM_CORNERS;
        boolean hideNegativeButton;
        boolean hideTitle;
        boolean clickableLinks;
        boolean transparentBackground;
        int backgroundPadding;
        boolean hideCloseButton = true;
        @ColorInt
        int themeColor;
        @StyleRes
        int theme;
        final List<View> customViews = new ArrayList<>();
        Drawable negativeButtonIcon;
        @ColorInt
        int positiveButtonColor;
        @ColorInt
        int negativeButtonColor;
        boolean cancelable = true;
        DialogInterface.OnDismissListener onDismissListener;
        DialogInterface.OnCancelListener onCancelListener;

        // Read by YesNoLayoutView.
        @StringRes
        int title;
        @StringRes
        int message;
        /**
         * The platform's OK and Cancel strings, kept unless setPositiveButton or setNegativeButton
         * replaces them.
         */
        @StringRes
        int positiveText = android.R.string.ok;
        @StringRes
        int negativeText = android.R.string.cancel;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        @DrawableRes
        int icon;
        @ColorInt
        int iconColor;
        /**
         * setTo recolours only on a non-zero value, so a colour of exactly 0 (transparent black)
         * reads as unset; the same holds for iconColor.
         */
        @ColorInt
        int backgroundColor;
        /** In dp; negative keeps the layout's corners. */
        float cornerRadius = -1;
        /**
         * Only false has an effect: setAlertDialog then turns off touch-outside cancelling, and
         * true leaves the dialog's own setting.
         */
        boolean canceledOnTouchOutside = true;

        YesNoDialogBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public YesNoDialogBuilder setTitle(@StringRes int title) {
            this.title = title;
            return this;
        }

        public YesNoDialogBuilder setMessage(@StringRes int message) {
            this.message = message;
            return this;
        }

        /**
         * Replaces both the label and the listener; with a null listener the button still closes
         * the dialog.
         */
        public YesNoDialogBuilder setPositiveButton(@StringRes int text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public YesNoDialogBuilder setNegativeButton(@StringRes int text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Swaps only the listener and keeps the current label, whether default or set earlier.
         */
        public YesNoDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public YesNoDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public YesNoDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public YesNoDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        /** Outlines both buttons in the colour; the positive one's text takes it too. */
        public YesNoDialogBuilder setButtonColor(@ColorInt int color) {
            positiveButtonColor = color;
            negativeButtonColor = color;
            return this;
        }

        public YesNoDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public YesNoDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * The layout resource is stored in the field named minHeight. The message view may then be
         * missing, and YesNoLayoutView allows for that.
         */
        public YesNoDialogBuilder setLayout(@LayoutRes int layout) {
            minHeight = layout;
            return this;
        }

        public YesNoDialogBuilder setGravity(int gravity) {
            // Like setLayout, this writes a field whose name differs from its use: the gravity
            // goes into minWidth.
            minWidth = gravity;
            return this;
        }

        /**
         * One-way: no setter clears fullWidth again.
         */
        public YesNoDialogBuilder setFullWidth() {
            fullWidth = true;
            return this;
        }

        public YesNoDialogBuilder setCornerStyle(CornerStyle cornerStyle) {
            this.cornerStyle = cornerStyle;
            return this;
        }

        /**
         * Takes dp, not pixels, and setTo converts with the display metrics, e.g. 12 becomes 36 px
         * at density 3. Any value of 0 or more replaces the corners, so 0 gives square ones.
         */
        public YesNoDialogBuilder setCornerRadius(float cornerRadiusDp) {
            cornerRadius = cornerRadiusDp;
            return this;
        }

        /**
         * A colour of 0 keeps the drawable's own colours; any other colour tints it with SRC_IN,
         * so every opaque pixel takes that colour.
         */
        public YesNoDialogBuilder setIcon(@DrawableRes int icon, @ColorInt int color) {
            this.icon = icon;
            iconColor = color;
            return this;
        }

        public YesNoDialogBuilder setButtonLayout(ButtonLayout buttonLayout) {
            this.buttonLayout = buttonLayout;
            return this;
        }

        /** The dialog's window theme (a style resource). */
        public YesNoDialogBuilder setTheme(@StyleRes int theme) {
            this.theme = theme;
            return this;
        }

        public YesNoDialogBuilder setBackgroundColor(@ColorInt int color) {
            backgroundColor = color;
            return this;
        }

        public void show() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setConfig(this);
            // Theme 0 means unset and the fragment keeps its default style. A set theme is applied
            // with STYLE_NORMAL, and DialogFragment needs it before the dialog is created, so this
            // runs before show.
            if (theme != 0) fragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, theme);
            // Shows through the builder's manager as an ordinary fragment transaction, which is
            // committed and not run at once.
            fragment.show(fragmentManager, TAG);
        }
    }
}
