/*
 * Static factories for Toast objects. Both overloads end in Toast.makeText with the application
 * context, and the caller still has to call show() on the result.
 */
package com.valsalor.toast;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Makes the app's toasts from the application context, so a toast outlives the screen that asked for it.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        // Resolves the string through the caller's context, then takes the text overload.
        return makeText(context, context.getText(resId), duration);
    }
}
