/*
 * Whenever its text is set, raises its left and right padding to at least the amount by which the
 * text's measured width exceeds 54 dp.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class VipTextView extends AppCompatTextView {
    private int basePaddingLeft;
    private int basePaddingRight;

    public VipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        captureOriginalPadding();
    }

    private void captureOriginalPadding() {
        basePaddingLeft = getPaddingLeft();
        basePaddingRight = getPaddingRight();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (getPaint() != null && text != null) {
            final int scaledWidth = getVectorHorizontalSize();
            final int scaledWidthPx = scaledWidth;
            final int textWidth = (int) getPaint().measureText(text.toString());
            // Equals max(0, textWidth minus the scaled width). Example: at density 2 the width is
            // 108 px. Text 150 px wide gives 42, so each side's padding becomes at least 42; text
            // 80 px wide gives 0 and leaves the padding untouched.
            final int maybeCorrectionValue = Math.abs(scaledWidthPx - Math.max(scaledWidthPx, textWidth));
            int left = getPaddingLeft() > maybeCorrectionValue ? getPaddingLeft() : maybeCorrectionValue;
            int right = getPaddingRight() > maybeCorrectionValue ? getPaddingRight() : maybeCorrectionValue;
            if (getPaddingLeft() != left || getPaddingRight() != right) {
                // Applied before super.setText so the new text is laid out with the new padding.
                setPadding(left, getPaddingTop(), right, getPaddingBottom());
            }
        }
        super.setText(text, type);
    }

    private int getVectorHorizontalSize() {
        return (int) (54f * getResources().getDisplayMetrics().density);
    }
}
