package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = (oldTypeface != null ? oldTypeface.getStyle() : 0) & ~typeface.getStyle();
        if ((oldStyle & '\u0001') != 0) {
            paint.setFakeBoldText(true);
        }

        if ((oldStyle & '\u0002') != 0) {
            paint.setTextSkewX(-0.25F);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        this.applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        this.applyTypeface(paint);
    }
}
