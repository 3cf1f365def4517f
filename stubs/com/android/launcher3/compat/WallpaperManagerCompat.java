// Stand-in for Launcher3 (the launcher host, not served): wallpaper colours, read from
// WallpaperManager; where the system gives none, as Launcher3 does, from the wallpaper's palette.
package com.android.launcher3.compat;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.palette.graphics.Palette;

import java.io.IOException;

import app.wallpaper.WallpaperUtils;

public class WallpaperManagerCompat {
    private final Context context;
    private final WallpaperManager wallpaperManager;
    private int paletteWallpaperId = -1;
    private WallpaperColorsCompat paletteColors;

    private WallpaperManagerCompat(Context context) {
        this.context = context;
        WallpaperManager manager;
        try {
            manager = WallpaperManager.getInstance(context);
        } catch (RuntimeException | LinkageError e) {
            // This system has no wallpaper service to read.
            manager = null;
        }
        wallpaperManager = manager;
    }

    public static WallpaperManagerCompat getInstance(Context context) {
        return new WallpaperManagerCompat(context.getApplicationContext());
    }

    /** Colours of the system (1) or lock (2) wallpaper; null when there are none to read. */
    public WallpaperColorsCompat getWallpaperColors(int which) {
        if (wallpaperManager == null) {
            return null;
        }
        try {
            WallpaperColors colors = wallpaperManager.getWallpaperColors(which);
            return colors != null || which != WallpaperManager.FLAG_SYSTEM ? convert(colors) : fromPalette();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The system wallpaper's colours from its palette, extracted once per wallpaper id. */
    private WallpaperColorsCompat fromPalette() {
        int id = WallpaperUtils.getWallpaperId(wallpaperManager);
        if (paletteColors != null && id == paletteWallpaperId) {
            return paletteColors;
        }
        Bitmap bitmap = null;
        WallpaperUtils.preloadWallpaper(context);
        try (ParcelFileDescriptor file = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
            if (file != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
            }
        } catch (IOException | RuntimeException e) {
            // The wallpaper can't be read: no colours.
        } finally {
            WallpaperUtils.releaseWallpaper(context);
        }
        if (bitmap == null) {
            return null;
        }
        Palette palette = Palette.from(bitmap).clearFilters().generate();
        Palette.Swatch main = palette.getDominantSwatch();
        int hints = (WallpaperUtils.isDarkWallpaper(palette) ? WallpaperColorsCompat.HINT_SUPPORTS_DARK_THEME : 0)
                | (WallpaperUtils.isLightWallpaper(palette) ? WallpaperColorsCompat.HINT_SUPPORTS_DARK_TEXT : 0);
        paletteWallpaperId = id;
        paletteColors = new WallpaperColorsCompat(main == null ? Color.BLACK : main.getRgb(), 0, hints);
        return paletteColors;
    }

    public void addOnColorsChangedListener(final OnColorsChangedListenerCompat listener) {
        if (wallpaperManager == null) {
            return;
        }
        try {
            wallpaperManager.addOnColorsChangedListener(
                    (colors, which) -> listener.onColorsChanged(convert(colors), which),
                    new Handler(Looper.getMainLooper()));
        } catch (RuntimeException e) {
            // No wallpaper service to listen to.
        }
    }

    private static WallpaperColorsCompat convert(WallpaperColors colors) {
        if (colors == null) {
            return null;
        }
        Color secondary = colors.getSecondaryColor();
        return new WallpaperColorsCompat(colors.getPrimaryColor().toArgb(),
                secondary == null ? 0 : secondary.toArgb(), colors.getColorHints());
    }

    public interface OnColorsChangedListenerCompat {
        void onColorsChanged(WallpaperColorsCompat colors, int which);
    }
}
