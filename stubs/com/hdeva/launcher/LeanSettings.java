// Stand-in for the Lean launcher host's settings (com.hdeva.launcher, not served): reads the
// launcher's preferences.
package com.hdeva.launcher;

import android.content.Context;
import android.content.res.Configuration;

import com.android.launcher3.r1_2;

import app.wallpaper.WallpaperColorTracker;

public final class LeanSettings {
    private static final String KEY_DIRTY = "pref_lean_settings_dirty";

    private LeanSettings() {
    }

    public static boolean isTopSearchBarDark(Context context) {
        return r1_2.u(context).getBoolean("pref_dark_top_search_bar", false);
    }

    public static boolean shouldUseBlackColors(Context context) {
        return r1_2.u(context).getBoolean("pref_black_colors", false);
    }

    public static boolean isBottomSearchBarDark(Context context) {
        return r1_2.u(context).getBoolean("pref_dark_bottom_search_bar", false);
    }

    public static boolean isTopSearchBarVisible(Context context) {
        return r1_2.u(context).getBoolean("pref_top_search_bar", true);
    }

    /** Settings changed that the running launcher only takes after a restart. */
    public static boolean isLeanSettingsDirty(Context context) {
        return r1_2.u(context).getBoolean(KEY_DIRTY, false);
    }

    public static void setLeanSettingsDirty(Context context) {
        r1_2.u(context).edit().putBoolean(KEY_DIRTY, true).apply();
    }

    public static void clearLeanSettingsDirty(Context context) {
        r1_2.u(context).edit().remove(KEY_DIRTY).apply();
    }

    /** Forgets the icons the user picked for single apps. */
    public static void clearCustomIcons(Context context) {
        context.getSharedPreferences("com.hdeva.launcher.custom_icons", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Whether the chosen theme is dark now; wallpaperDark answers for the theme that follows the wallpaper. */
    public static boolean isDark(Context context, boolean wallpaperDark) {
        return isDark(context, r1_2.u(context).getString("pref_theme", "light"), wallpaperDark);
    }

    /** Whether the theme of the given value is dark. */
    public static boolean isThemeDark(Context context, String themeValue) {
        return isDark(context, themeValue, WallpaperColorTracker.getInstance(context).isDarkThemeSupported());
    }

    /** Whether the theme chosen now differs in darkness from the theme of oldValue. */
    public static boolean compareOldToNewDifference(Context context, String oldValue) {
        return isThemeDark(context, oldValue) != isThemeDark(context, r1_2.u(context).getString("pref_theme", "light"));
    }

    private static boolean isDark(Context context, String themeValue, boolean wallpaperDark) {
        if ("dark".equals(themeValue)) {
            return true;
        }
        if ("wallpaper".equals(themeValue)) {
            return wallpaperDark;
        }
        if ("system".equals(themeValue)) {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }
        return false;
    }
}
