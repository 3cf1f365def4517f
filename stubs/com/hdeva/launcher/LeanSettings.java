// Stand-in for the Lean launcher host's settings (com.hdeva.launcher, not served): reads the
// launcher's preferences.
package com.hdeva.launcher;

import android.content.Context;

import com.android.launcher3.r1_2;

public final class LeanSettings {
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
}
