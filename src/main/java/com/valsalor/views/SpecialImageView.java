/*
 * An image view that overrides the layout-params, padding, translation and position setters, and
 * each override passes its arguments unchanged to the superclass, so the view behaves like a plain
 * AppCompatImageView.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

public class SpecialImageView extends AppCompatImageView {
    public SpecialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any logic added to these overrides would run on every layout, padding or position change of
     * this view, including changes made by a parent layout or by animations.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
    }

    @Override
    public void setTranslationX(float translationX) {
        super.setTranslationX(translationX);
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
    }
}
