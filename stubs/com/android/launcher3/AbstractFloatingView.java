// Stand-in for Launcher3 (the launcher host, not served): a view that floats over the launcher
// (popup, folder) and closes on demand.
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class AbstractFloatingView extends LinearLayout {
    protected boolean mIsOpen;

    public AbstractFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    /** Whether this view is one of the types in the mask. */
    protected abstract boolean isOfType(int typeMask);

    protected abstract void handleClose(boolean animate);

    public final void close(boolean animate) {
        if (mIsOpen) {
            handleClose(animate);
            mIsOpen = false;
        }
    }

    /** Closes the open floating views of the types in the mask. */
    public static void closeOpenViews(LauncherActivity activity, int typeMask) {
        ViewGroup layer = activity.getDragLayer();
        for (int i = layer.getChildCount() - 1; i >= 0; i--) {
            View child = layer.getChildAt(i);
            if (child instanceof AbstractFloatingView) {
                AbstractFloatingView view = (AbstractFloatingView) child;
                if (view.isOfType(typeMask)) {
                    // Views are always closed without animation here, whereas Launcher3's
                    // closeOpenViews takes an animate argument and passes it on to close.
                    view.close(false);
                }
            }
        }
    }
}
