// Stand-in for Launcher3 (the launcher host, not served): wallpaper colours, read from
// WallpaperManager.
package com.android.launcher3.compat;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class WallpaperManagerCompat {
    private final WallpaperManager wallpaperManager;

    private WallpaperManagerCompat(Context context) {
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
            return convert(wallpaperManager.getWallpaperColors(which));
        } catch (RuntimeException e) {
            return null;
        }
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
