/*
 * Turns an event name into a screen name once analytics is initialized: a trailing "_view" is cut
 * and the rest is lowercased, so "Home_view" becomes "home".
 */
package com.syvano.core;

import androidx.annotation.Nullable;

import com.syvano.analytics.BGNAnalytics;

import java.util.Locale;

class ScreenNames {
    @Nullable
    public static String toScreenName(@Nullable String name) {
        // Until analytics is initialized, names pass through unchanged, suffix and case included.
        if (!BGNAnalytics.isInitialized()) {
            return name;
        }

        if (name == null) return null;

        if (name.endsWith("_view")) {
            name = name.substring(0, name.indexOf("_view"));
            name = name.toLowerCase(Locale.US);
        }

        return name;
    }
}
