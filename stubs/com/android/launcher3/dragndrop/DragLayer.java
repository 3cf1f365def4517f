// Stand-in for Launcher3 (the launcher host, not served): the launcher's root view, over which
// items are dragged and floating views open.
package com.android.launcher3.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class DragLayer extends FrameLayout {

    public DragLayer(Context context) {
        this(context, null);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a point of a descendant view into this layer's coordinates, in place, and returns the
     * scale of the descendant relative to this layer.
     */
    public float getDescendantCoordRelativeToSelf(View descendant, int[] coord) {
        float scale = 1f;
        float x = coord[0];
        float y = coord[1];
        View v = descendant;
        while (v != this && v != null) {
            x = x * v.getScaleX() + v.getLeft() + v.getTranslationX() - v.getScrollX();
            y = y * v.getScaleY() + v.getTop() + v.getTranslationY() - v.getScrollY();
            scale *= v.getScaleX();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        coord[0] = Math.round(x);
        coord[1] = Math.round(y);
        return scale;
    }
}
