/*
 * Holds argument checks for the locked preferences; checkContext rejects a null context with
 * IllegalArgumentException.
 */
package app.prefs;

import android.content.Context;

/**
 * Argument checks of the locked preferences.
 */
final class Checks {

    private Checks() {
    }

    static void checkContext(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
    }
}
