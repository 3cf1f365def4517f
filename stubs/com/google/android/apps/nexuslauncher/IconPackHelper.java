// Stand-in for the Lean launcher host's icon pack support (not served): the chosen icon pack, kept in
// the launcher's preferences.
package com.google.android.apps.nexuslauncher;

import android.content.Context;

import com.android.launcher3.r1_2;
import com.hdeva.launcher.LeanUtils;

public final class IconPackHelper {
    static final String KEY_ICON_PACK = "pref_icon_pack";

    private IconPackHelper() {
    }

    /** The package of the chosen icon pack; empty for the system icons. */
    public static String getIconPack(Context context) {
        return r1_2.u(context).getString(KEY_ICON_PACK, "");
    }

    public static void setIconPack(Context context, String packageName) {
        r1_2.u(context).edit().putString(KEY_ICON_PACK, packageName).apply();
    }

    /** Makes the launcher load its icons again. */
    public static void reloadIcons(Context context) {
        LeanUtils.reload(context);
    }
}
