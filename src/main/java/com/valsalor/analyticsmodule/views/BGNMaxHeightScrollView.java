/*
 * Extends ScrollView so a maxHeight attribute limits its measured height; the default of 0 means
 * no limit and normal ScrollView measuring.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.valsalor.analyticsmodule.R;

public class BGNMaxHeightScrollView extends ScrollView
{
    private int maxHeight = 0;

    public BGNMaxHeightScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        parseAttrs(context, attrs);
        // The child keeps its own height instead of being stretched to fill the viewport.
        setFillViewport(false);
    }

    public BGNMaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        parseAttrs(context, attrs);
        setFillViewport(false);
    }

    private void parseAttrs(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BGNMaxHeightScrollView);
        maxHeight = a.getDimensionPixelSize(R.styleable.BGNMaxHeightScrollView_maxHeight, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(maxHeight == 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // The parent's height spec is dropped and replaced by AT_MOST maxHeight, so the view
            // takes its content height up to maxHeight whatever the parent offered.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        }
    }
}
