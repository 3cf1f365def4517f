/*
 * Reads the primary and secondary wallpaper colours into a pair for the launcher; each getInstance
 * call makes a fresh extractor, and it holds no state.
 */
package app.wallpaper;

import android.content.Context;
import android.util.Pair;

import com.android.launcher3.compat.WallpaperColorsCompat;

/**
 * Picks the launcher's main and secondary colours from the wallpaper's colours.
 */
public class WallpaperColorExtractor {

    public static WallpaperColorExtractor getInstance(Context context) {
        return new WallpaperColorExtractor();
    }

    /**
     * The wallpaper's primary colour and its secondary colour (the primary one again when there is
     * none); null without wallpaper colours.
     */
    public Pair<Integer, Integer> extractColors(WallpaperColorsCompat colors) {
        if (colors == null) {
            return null;
        }
        int primary = colors.getPrimaryColor();
        // Treats a secondary colour of 0 as absent, so primary 0xFF2040A0 with secondary 0 yields
        // (0xFF2040A0, 0xFF2040A0).
        int secondary = colors.getSecondaryColor() != 0 ? colors.getSecondaryColor() : primary;
        return new Pair<>(primary, secondary);
    }
}
