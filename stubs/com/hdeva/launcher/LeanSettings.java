// Stand-in for the Lean launcher host's settings (com.hdeva.launcher, not served): reads the
// launcher's preferences.
package com.hdeva.launcher;

import android.content.Context;
import android.content.res.Configuration;

import com.android.launcher3.r1_2;

public final class LeanSettings {
    private LeanSettings() {
    }

    public static boolean isTopSearchBarDark(Context context) {
        return r1_2.u(context).getBoolean("pref_dark_top_search_bar", false);
    }

    public static boolean isBottomSearchBarDark(Context context) {
        return r1_2.u(context).getBoolean("pref_dark_bottom_search_bar", false);
    }

    public static boolean isTopSearchBarVisible(Context context) {
        return r1_2.u(context).getBoolean("pref_top_search_bar", true);
    }

    /**
     * Whether the launcher is dark: the theme setting "dark" or "light" decides; "system" follows
     * the system's night mode; otherwise (the default) the wallpaper's choice is taken.
     */
    public static boolean isDark(Context context, boolean wallpaperDark) {
        String theme = r1_2.u(context).getString("pref_theme", "");
        switch (theme) {
            case "dark":
                return true;
            case "light":
                return false;
            case "system":
                return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
            default:
                return wallpaperDark;
        }
    }

    public static boolean shouldUseBlackColors(Context context) {
        return r1_2.u(context).getBoolean("pref_black_colors", false);
    }
}
