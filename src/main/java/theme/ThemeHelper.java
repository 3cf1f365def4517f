/*
 * Passes whether the wallpaper tracker supports a dark theme into LeanSettings.isDark, which gives
 * the final answer for the context.
 */
package theme;

import android.content.Context;

import com.hdeva.launcher.LeanSettings;

import app.wallpaper.WallpaperColorTracker;

/**
 * The launcher's dark or light choice for its own screens, with the wallpaper answering for the
 * theme that follows it.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static boolean isDarkTheme(Context context) {
        return LeanSettings.isDark(context, WallpaperColorTracker.getInstance(context).isDarkThemeSupported());
    }
}
