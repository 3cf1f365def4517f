/*
 * Limits each dimension to the smaller of its maxWidth or maxHeight attribute (400dp by default)
 * and the screen size less 24dp. Both constructors read the same two attributes through
 * ViewUtils.obtainAttributes, each with its own identical helper. The limits are applied on every
 * measure by clamping the parent's sizes while keeping their modes.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valsalor.analyticsmodule.R;
import app.util2.CollectionUtils;
import app.util2.ViewUtils;

/**
 * Provides FrameLayout with maximum size, limited by the screen size.
 */
public class BGNMaxWidthFrameLayout extends FrameLayout
{
    /**
     * Read once at construction, in pixels; a later change in the display metrics still affects
     * the screen-based limit, because that limit is recomputed on each measure.
     */
    private int maxWidth, maxHeight;

    public BGNMaxWidthFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ViewUtils.obtainAttributes(context, attrs, R.styleable.BGNMaxWidthFrameLayout, ta -> {
            readMaxSizeAttrs(context, ta);
        });
    }

    private void readMaxSizeAttrs(Context context, TypedArray ta)
    {
        maxWidth = ta.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxWidth, ViewUtils.dpToPx(context, 400.0F));
        maxHeight = ta.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxHeight, ViewUtils.dpToPx(context, 400.0F));
    }

    public BGNMaxWidthFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        ViewUtils.obtainAttributes(context, attrs, R.styleable.BGNMaxWidthFrameLayout, ta -> {
            applyMaxSizeAttrs(context, ta);
        });
    }

    private void applyMaxSizeAttrs(Context context, TypedArray ta)
    {
        maxWidth = ta.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxWidth, ViewUtils.dpToPx(context, 400.0F));
        maxHeight = ta.getDimensionPixelSize(R.styleable.BGNMaxWidthFrameLayout_maxHeight, ViewUtils.dpToPx(context, 400.0F));
    }

    private int getScreenHeight()
    {
        // On a 2x-density screen 800px tall this gives 800 minus 48, so 752px.
        return getContext().getResources().getDisplayMetrics().heightPixels - ViewUtils.dpToPx(getContext(), 24.0F);
    }

    private int getScreenWidth()
    {
        return getContext().getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(getContext(), 24.0F);
    }

    private int getTargetHeight()
    {
        // Continuing that example, a 400dp maxHeight is 800px at 2x, so the target height is
        // min(752, 800) = 752px.
        return Math.min(getScreenHeight(), maxHeight);
    }

    private int getTargetWidth()
    {
        return Math.min(getScreenWidth(), maxWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each parent size is clamped between 0 and its target while the mode is kept: EXACTLY
        // 1000px becomes EXACTLY 752px in that example, and an UNSPECIFIED spec keeps its size and
        // stays unconstrained.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                        CollectionUtils.clampInt(MeasureSpec.getSize(widthMeasureSpec), 0, getTargetWidth()),
                        MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(
                        CollectionUtils.clampInt(MeasureSpec.getSize(heightMeasureSpec), 0, getTargetHeight()),
                        MeasureSpec.getMode(heightMeasureSpec)));
    }
}
