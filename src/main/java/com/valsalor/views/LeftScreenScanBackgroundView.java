/*
 * A bare View that draws nothing beyond what the base class draws.
 */
package com.valsalor.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class LeftScreenScanBackgroundView extends View {
    private Rect bounds = new Rect();
    private boolean animating = false;

    public LeftScreenScanBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LeftScreenScanBackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
