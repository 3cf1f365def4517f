/*
 * A RelativeLayout whose children can size themselves as percentages through PercentRelativeLayout
 * layout params. Before each measure PercentLayoutHelper rewrites the children's params from the
 * available size, the layout measures, and it measures again if a child reported too small a size.
 * After layout the original params are restored so percentages are applied afresh on the next
 * pass.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

public class LeftScreenPercentRelativeLayout extends RelativeLayout {

    private final PercentLayoutHelper layoutHelper = new PercentLayoutHelper(this);

    public LeftScreenPercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0; the screen height is used instead so percent
        // heights have a base, e.g. 50% of a 1920px screen gives 960.
        if (heightMeasureSpec == 0)
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.UNSPECIFIED);
        layoutHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (layoutHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public LeftScreenPercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected PercentRelativeLayout.LayoutParams generateDefaultLayoutParams() {
        return new PercentRelativeLayout.LayoutParams(PercentRelativeLayout.LayoutParams.MATCH_PARENT, PercentRelativeLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public PercentRelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentRelativeLayout.LayoutParams(getContext(), attrs);
    }

}
