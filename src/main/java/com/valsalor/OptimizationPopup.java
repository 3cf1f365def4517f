/*
 * Static helpers that build and show an AlertDialog whose title and text come from either the
 * clean string pair or the boost string pair.
 */
package com.valsalor;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import mobi.bgn.launcher.R;

/**
 * The help popup of the boost and clean screens: says what the optimization does. source names
 * the screen it was opened from.
 */
public class OptimizationPopup {

    public static void showPopup(Context context, String source) {
        // The two-argument form always shows the boost texts.
        showPopup(context, source, false);
    }

    public static void showPopup(Context context, String source, boolean isClean) {
        // The OK button has a null listener, so clicking it just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(isClean ? R.string.optimization_popup_clean_title : R.string.optimization_popup_boost_title)
                .setMessage(isClean ? R.string.optimization_popup_clean_text : R.string.optimization_popup_boost_text)
                .setPositiveButton(R.string.optimization_popup_ok, null)
                .show();
    }
}
