/*
 * Holds static state shared across the app: init stores the default SharedPreferences for the
 * given context, leaving the field null until it runs, and clearSettings drops the held
 * PromoSettings.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import settings.PromoSettings;

public class PrefsHolder {
    private static final int[] presetValues = {
            1, 2, 3, 4, 5, 6, 7, 8
    };
    private static final int[] presetPairs = {
            1, 2
    };

    private static SharedPreferences prefs;

    private static PromoSettings settings;

    public static void clearSettings() {
        settings = null;
    }

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
