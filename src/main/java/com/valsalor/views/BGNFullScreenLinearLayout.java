/*
 * A linear layout that measures with its width spec unchanged and its height spec replaced by
 * whatever FullScreenMeasurer returns for the incoming one.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class BGNFullScreenLinearLayout extends LinearLayout {
    private final FullScreenMeasurer fullScreenHelper = new FullScreenMeasurer(this);

    public BGNFullScreenLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BGNFullScreenLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height spec is swapped, and LinearLayout then measures its children against the
        // replaced spec.
        super.onMeasure(widthMeasureSpec, fullScreenHelper.measureHeight(heightMeasureSpec));
    }
}
