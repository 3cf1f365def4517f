// Stand-in for Launcher3 (the launcher host, not served): icon colour helpers.
package com.android.launcher3.graphics;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

public class IconColors {
    private static final double MIN_CONTRAST = 4.5;

    /**
     * Returns color, lightened or darkened until it reads on background (contrast of at least
     * 4.5).
     */
    public static int resolveContrastColor(Context context, int color, int background) {
        // The context argument is never read in this stub; in Launcher3 it supplies the colour
        // used in place of the notification default colour before contrast is checked.
        int opaqueBackground = ColorUtils.setAlphaComponent(background, 255);
        int opaque = ColorUtils.setAlphaComponent(color, 255);
        if (ColorUtils.calculateContrast(opaque, opaqueBackground) >= MIN_CONTRAST) {
            return color;
        }
        boolean darken = ColorUtils.calculateLuminance(opaqueBackground) > 0.5;
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(opaque, hsl);
        int result = opaque;
        while (ColorUtils.calculateContrast(result, opaqueBackground) < MIN_CONTRAST
                && hsl[2] > 0f && hsl[2] < 1f) {
            hsl[2] = Math.max(0f, Math.min(1f, hsl[2] + (darken ? -0.02f : 0.02f)));
            result = ColorUtils.HSLToColor(hsl);
        }
        return result;
    }
}
