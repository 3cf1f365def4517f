/*
 * Both inflater helpers go through wrap, which keeps a context whose theme is already Material and
 * otherwise wraps it in DialogMaterialTheme. findActivityOfType hands the search to
 * CollectionUtils.findContext.
 */
package com.valsalor.utils.alertdialog;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.google.android.material.internal.ThemeEnforcement;

import mobi.bgn.launcher.R;

import app.util2.CollectionUtils;

/**
 * Contexts for the dialogs' layouts: their Material views need a MaterialComponents theme, which
 * is laid over the host's when the host's theme is not one.
 */
public final class DialogContextUtils {
    private DialogContextUtils() {
    }

    public static LayoutInflater getDialogInflater(Activity activity) {
        return LayoutInflater.from(wrap(activity));
    }

    public static LayoutInflater wrapInflater(LayoutInflater inflater) {
        Context context = wrap(inflater.getContext());
        // When wrap gave back the same context the inflater is returned unchanged, so a caller
        // that is already Material gets no clone; otherwise the result is a clone bound to the
        // themed wrapper.
        return context == inflater.getContext() ? inflater : inflater.cloneInContext(context);
    }

    /** The context itself or the first context it wraps that is a T; null if none is. */
    @Nullable
    public static <T extends Activity> T findActivityOfType(Context context, Class<T> type) {
        return CollectionUtils.findContext(context, type, false);
    }

    /**
     * ThemeEnforcement sits in the Material library's internal package, hence the RestrictedApi
     * suppression.
     */
    @SuppressWarnings("RestrictedApi")
    private static Context wrap(Context context) {
        return ThemeEnforcement.isMaterialTheme(context) ? context : new ContextThemeWrapper(context, R.style.DialogMaterialTheme);
    }
}
