// Stand-in for Launcher3 (the launcher host, not served): the icon shape choices of the settings.
package com.android.launcher3.graphics;

import androidx.preference.ListPreference;

import mobi.bgn.launcher.R;

public final class IconShapeUtils {
    private IconShapeUtils() {
    }

    /** Fills the shape list with the shapes the launcher draws; the empty value is the system's shape. */
    public static void setupShapePreference(ListPreference preference) {
        if (preference == null) {
            return;
        }
        preference.setEntries(R.array.icon_shape_names);
        preference.setEntryValues(R.array.icon_shape_values);
    }
}
