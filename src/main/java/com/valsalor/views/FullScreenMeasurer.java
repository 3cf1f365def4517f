/*
 * Builds an EXACTLY height measure spec equal to the screen height minus the view's top and bottom
 * margins, which a view can return from its own measuring. The screen size is read once, in the
 * constructor, from the default display. In layout-editor preview mode the resources' display
 * metrics height is used instead.
 */
package com.valsalor.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class FullScreenMeasurer {
    /**
     * Stays at 0 by 0 when no WindowManager is available, so outside edit mode the height becomes
     * 0 minus the margins.
     */
    private final Point screenSize = new Point();
    private final View view;

    public FullScreenMeasurer(View view) {
        this.view = view;
        final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(screenSize);
        }
    }

    /**
     * The incoming spec is ignored. Example: a screen height of 1920 with a top margin of 24 and a
     * bottom margin of 48 gives an exact spec of 1848.
     */
    public int measureHeight(int heightMeasureSpec) {
        if (view.isInEditMode()) {
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                final int topMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
                final int bottomMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
                return View.MeasureSpec.makeMeasureSpec(view.getContext().getResources().getDisplayMetrics().heightPixels - bottomMargin - topMargin, View.MeasureSpec.EXACTLY);
            } else {
                return View.MeasureSpec.makeMeasureSpec(view.getContext().getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY);
            }
        } else {
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                final int topMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
                final int bottomMargin = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
                return View.MeasureSpec.makeMeasureSpec(screenSize.y - topMargin - bottomMargin, View.MeasureSpec.EXACTLY);
            } else {
                return View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY);
            }
        }
    }
}
