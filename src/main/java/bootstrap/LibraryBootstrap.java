/*
 * Keeps boolean flags in one static preferences store shared by the whole process; while the store
 * is unset, reads fall back to the given default and writes are dropped.
 */
package bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.LockedSharedPreferences;

/**
 * Flags the app's libraries keep in the app preferences. initialize must run first (the launcher
 * does it at start); until then no flag is set and setFlag keeps nothing.
 */
public class LibraryBootstrap {
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        // The application context is passed so that the static field holds no activity.
        prefs = LockedSharedPreferences.open(context.getApplicationContext());
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    public static void setFlag(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }
}
