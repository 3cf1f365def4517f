/*
 * Static wallpaper helpers: a guarded wallpaper id lookup, and light or dark classification of a
 * Palette by how much of its swatch population contrasts with black or white.
 */
package app.wallpaper;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.android.launcher3.r1_2;

import java.util.List;

public class WallpaperUtils {

    @TargetApi(24)
    public static int getWallpaperId(WallpaperManager wallpaperManager) {
        // Returns -1 whenever r1_2.k is false.
        return r1_2.k ? wallpaperManager.getWallpaperId(1) : -1;
    }

    private static boolean hasEnoughContrast(int color1, int color2) {
        // color2 is forced opaque because calculateContrast requires an opaque background; a ratio
        // of at least 2.0 counts as enough.
        return ColorUtils.calculateContrast(color1, ColorUtils.setAlphaComponent(color2, 255)) >= 2.0d;
    }

    private static boolean hasMajorityContrast(int targetColor, List<Palette.Swatch> swatches) {
        int contrastPopulation = 0;
        int otherPopulation = 0;

        for (Palette.Swatch swatch : swatches) {
            if (hasEnoughContrast(targetColor, swatch.getRgb())) {
                contrastPopulation += swatch.getPopulation();
            } else {
                otherPopulation += swatch.getPopulation();
            }
        }

        // Population-weighted vote where ties lose, e.g. 60 contrasting against 40 others gives
        // true, while 50 against 50 gives false.
        return contrastPopulation > otherPopulation;
    }

    public static boolean isDarkWallpaper(Palette palette) {
        // With no swatches both sums are 0, so this and isLightWallpaper both return true.
        return !hasMajorityContrast(Color.BLACK, palette.getSwatches());
    }

    public static boolean isLightWallpaper(Palette palette) {
        return !hasMajorityContrast(Color.WHITE, palette.getSwatches());
    }

    public static void preloadWallpaper(Context c) {
    }

    public static void releaseWallpaper(Context c) {
    }
}
