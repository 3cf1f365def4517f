/*
 * A Lottie animation view that can force a square size. The squareType attribute, read in each
 * constructor, chooses whether measuring passes the width spec, the height spec, or both specs
 * unchanged to the superclass.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.android.launcher3.R;

public class SquareAnimationView extends LottieAnimationView {
    private SquareType squareType;

    public SquareAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareAnimationView);
        readSquareType(a);
    }

    private void readSquareType(TypedArray a) {
        // Styleable index 0 is mapped through SquareType.fromValue, with a default of 0. The
        // TypedArray is recycled here, so it must not be read after this call.
        squareType = SquareType.fromValue(a.getInt(0, 0));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Handing the same spec to both dimensions gives the superclass identical constraints. For
        // example, WIDTH with an exact 200 px width spec measures 200 by 200 whatever the height
        // spec is.
        switch (squareType) {
            case NONE:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            case WIDTH:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case HEIGHT:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
        }
    }

    public SquareAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareAnimationView);
        readSquareType(a);
    }
}
