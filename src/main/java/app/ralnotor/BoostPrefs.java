/*
 * Keeps one static preferences handle and one reused editor, both set by initialize, which must
 * run before saveLong or loadLong; each saveLong writes through apply, so the disk write happens
 * asynchronously.
 */
package app.ralnotor;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.LockedSharedPreferences;

public class BoostPrefs {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    public static void initialize(Context context) {
        prefs = LockedSharedPreferences.open(context);
        prefsEditor = prefs.edit();
    }

    public static void saveLong(String key, long value) {
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
    }

    public static long loadLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }
}
