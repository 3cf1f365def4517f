package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game library's own preferences, opened once by init() with the application context.
 */
public final class LibraryBootstrap {
    private static SharedPreferences preferences;

    private LibraryBootstrap() {
    }

    public static synchronized void init(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext()
                    .getSharedPreferences("com.valsalor.gamelibrary", Context.MODE_PRIVATE);
        }
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
