/*
 * A percent-based relative layout that can make itself square, chosen by squareType from
 * attributes or from setSquareType. After inflation it hands itself to its first
 * SquareProgressView child through attachLayout. In WIDTH mode, the layout whose id is
 * progressLayout takes its side from the screen width minus its left and right margin percentages.
 * Any other layout reuses the incoming width spec for both dimensions.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import mobi.bgn.launcher.R;

public class SquarePercentRelativeLayout extends PercentRelativeLayout {
    private SquareType squareType;
    /**
     * Holds the percent info last read while measuring the progressLayout layout in WIDTH mode.
     */
    private PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo;
    private Rect measureRect = new Rect();
    private boolean pendingRelayout = false;

    public SquarePercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquarePercentRelativeLayout);
        readSquareType(a);
    }

    private void readSquareType(TypedArray a) {
        squareType = SquareType.fromValue(a.getInt(0, 0));
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first SquareProgressView among the direct children is linked, because of the
        // break.
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt instanceof SquareProgressView) {
                ((SquareProgressView) childAt).attachLayout(this);
                break;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (squareType) {
            case NONE:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            case WIDTH:
                // This branch expects the parent to supply PercentRelativeLayout.LayoutParams,
                // since it casts to that type.
                if (getId() == R.id.progressLayout && getLayoutParams() != null) {
                    LayoutParams lp = (LayoutParams) getLayoutParams();
                    PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
                    percentLayoutInfo = info;
                    // The margins are fractions. For example, a 1080 px display with 0.1 on each
                    // side gives 1080 × 0.8 = 864 px, and that size is used with the incoming
                    // width mode for both specs.
                    float horizontalMarginPercent = (info.leftMarginPercent + info.rightMarginPercent);
                    final float width = getResources().getDisplayMetrics().widthPixels * ((float) 1 - horizontalMarginPercent);
                    final int newMeasureSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.getMode(widthMeasureSpec));
                    super.onMeasure(newMeasureSpec, newMeasureSpec);

                } else {
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
                break;
            case HEIGHT:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
        }
    }

    public void setSquareType(SquareType squareType) {
        if (squareType != this.squareType) {
            this.squareType = squareType;
            // Requests a layout only when the type actually changes, so the new measuring rule
            // applies on the next pass.
            requestLayout();
        }
    }

    public SquarePercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquarePercentRelativeLayout);
        readSquareType(a);
    }

}
