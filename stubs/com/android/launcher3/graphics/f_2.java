// Stand-in for Launcher3 (the launcher host, not served): the colours a badge is drawn with,
// derived from one base colour.
package com.android.launcher3.graphics;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.core.graphics.ColorUtils;

public class f_2 {
    /** Base colour. */
    public final int b;
    /** Filter that tints a white background to the base colour. */
    public final ColorFilter c;
    /** Like c, with the colour fully saturated. */
    public final ColorFilter d;
    /** Text colour that reads on the base colour. */
    public final int e;

    public f_2(int color) {
        b = color;
        c = tint(color);
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[1] = 1f;
        d = tint(ColorUtils.HSLToColor(hsl));
        e = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private static ColorFilter tint(int color) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f);
        return new ColorMatrixColorFilter(matrix);
    }
}
