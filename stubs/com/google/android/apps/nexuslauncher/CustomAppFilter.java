// Stand-in for the Lean launcher host's app filter (not served): the apps the user hid.
package com.google.android.apps.nexuslauncher;

import android.content.Context;

import com.android.launcher3.r1_2;

public final class CustomAppFilter {
    private CustomAppFilter() {
    }

    /** Shows every hidden app again. */
    public static void resetAppFilter(Context context) {
        r1_2.u(context).edit().remove("pref_hidden_app_set").apply();
    }
}
