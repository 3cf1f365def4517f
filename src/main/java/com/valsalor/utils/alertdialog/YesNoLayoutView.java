/*
 * setTo must run first: it stores the builder and fills the views, and setAlertDialog later reads
 * that builder's listeners for the buttons. A zero resource or colour means unset and leaves the
 * layout's own value. The icon view is touched, and made visible, only when an icon is set.
 */
package com.valsalor.utils.alertdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import mobi.bgn.launcher.R;

/**
 * Root of the yes/no dialog layouts: shows a builder's texts, icon and background, and answers
 * its buttons on the dialog it is bound to.
 */
public class YesNoLayoutView extends LinearLayout {
    private YesNoDialogs.YesNoDialogBuilder config;

    public YesNoLayoutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTo(YesNoDialogs.YesNoDialogBuilder config) {
        this.config = config;
        TextView title = findViewById(R.id.titleTextView);
        // With no title resource the title view is hidden instead of being left as laid out.
        if (config.title != 0) title.setText(config.title);
        else title.setVisibility(GONE);
        // A layout given through setLayout may have replaced the message view.
        TextView message = findViewById(R.id.messageTextView);
        if (message != null && config.message != 0) message.setText(config.message);
        ((TextView) findViewById(R.id.positiveButtonTextView)).setText(config.positiveText);
        ((TextView) findViewById(R.id.negativeButtonTextView)).setText(config.negativeText);

        if (config.icon != 0) {
            ImageView icon = findViewById(R.id.iconImageView);
            icon.setImageResource(config.icon);
            if (config.iconColor != 0) icon.setColorFilter(config.iconColor, PorterDuff.Mode.SRC_IN);
            icon.setVisibility(VISIBLE);
        }

        Drawable background = getBackground();
        if (background instanceof GradientDrawable) {
            // mutate() gives this view its own drawable state, so recolouring does not change
            // other views that load the same background resource.
            GradientDrawable shape = (GradientDrawable) background.mutate();
            if (config.backgroundColor != 0) shape.setColor(config.backgroundColor);
            // A negative value, such as the builder's -1 default, keeps the layout's corners; 8 dp
            // at density 2.5 gives 20 px.
            if (config.cornerRadius >= 0)
                shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.cornerRadius, getResources().getDisplayMetrics()));
        }
    }

    /** Either button calls its listener and closes the dialog; the close icon cancels it. */
    public void setAlertDialog(AlertDialog dialog) {
        // The lambdas read config's listener at click time, so a listener changed on the builder
        // later still applies.
        findViewById(R.id.permitButton).setOnClickListener(v -> answer(dialog, config.positiveListener, DialogInterface.BUTTON_POSITIVE));
        findViewById(R.id.negativeButton).setOnClickListener(v -> answer(dialog, config.negativeListener, DialogInterface.BUTTON_NEGATIVE));
        // cancel rather than dismiss, so a cancel listener runs just as it would for back or a
        // touch outside.
        findViewById(R.id.closeImageView).setOnClickListener(v -> dialog.cancel());
        if (!config.canceledOnTouchOutside) dialog.setCanceledOnTouchOutside(false);
    }

    private static void answer(AlertDialog dialog, @Nullable DialogInterface.OnClickListener listener, int which) {
        // The listener runs while the dialog is still showing, before dismiss; a null listener
        // only closes it.
        if (listener != null) listener.onClick(dialog, which);
        dialog.dismiss();
    }
}
