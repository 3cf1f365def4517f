/*
 * Extends MaterialButton so that, when autoSizeType is 1, text that overflows its line limit
 * shrinks one pixel per measure pass until the last line no longer ellipsizes or the minimum size
 * is reached. The maximum size defaults to the starting text size and only caps the initial size;
 * the minimum defaults to 12sp.
 */
package com.valsalor.analyticsmodule.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Keep;

import com.valsalor.analyticsmodule.R;
import app.util2.ViewUtils;
import com.google.android.material.button.MaterialButton;

@Keep
public class AutoTextSizeButton extends MaterialButton
{
    private final boolean isAutoSizeEnabled;
    private final int autoSizeMaxTextSize;
    private final int autoSizeMinTextSize;

    /**
     * Created from code without attributes, auto sizing is off, so onMeasure behaves like a plain
     * MaterialButton.
     */
    public AutoTextSizeButton(Context context)
    {
        super(context);
        isAutoSizeEnabled = false;
        autoSizeMaxTextSize = 0;
        autoSizeMinTextSize = 0;
    }

    public AutoTextSizeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoTextSizeButton);

        // Any autoSizeType value other than 1, including an absent one, leaves auto sizing off.
        isAutoSizeEnabled = a.getInt(R.styleable.AutoTextSizeButton_autoSizeType, 0) == 1;
        autoSizeMaxTextSize = a.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMaxTextSize, (int) getTextSize());
        autoSizeMinTextSize = a.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMinTextSize, ViewUtils.spToPx(context, 12.0F));
        a.recycle();
        // Caps the starting size: with a 20px text size and a 16px maximum, the text is set to
        // 16px; a smaller starting size is left as is.
        if(isAutoSizeEnabled && getTextSize() > autoSizeMaxTextSize)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSizeMaxTextSize);
    }

    public AutoTextSizeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoTextSizeButton);

        isAutoSizeEnabled = a.getInt(R.styleable.AutoTextSizeButton_autoSizeType, 0) == 1;
        autoSizeMaxTextSize = a.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMaxTextSize, (int) getTextSize());
        autoSizeMinTextSize = a.getDimensionPixelSize(R.styleable.AutoTextSizeButton_autoSizeMinTextSize, ViewUtils.spToPx(context, 12.0F));
        a.recycle();
        if(isAutoSizeEnabled && getTextSize() > autoSizeMaxTextSize)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, autoSizeMaxTextSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(!isAutoSizeEnabled) return;

        final Layout layout = getLayout();
        if(layout != null) {
            final int lineCount = layout.getLineCount();
            final int availableLineCount = getMaxLines();
            // Only text that reaches the allowed line count is checked, and only its last laid-out
            // line is tested for ellipsis.
            if(lineCount >= availableLineCount) {
                if(layout.getEllipsisCount(lineCount - 1) > 0) {
                    // Shrink the text by one pixel and measure again until it fits or hits the minimum
                    float textSize = getTextSize();
                    // The nested measure call re-enters onMeasure, so this recursion repeats the
                    // shrink: with 14px text and a 12px minimum, sizes go 14 to 13 to 12, then
                    // stop.
                    if (getTextSize() > autoSizeMinTextSize) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                        measure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }
}
