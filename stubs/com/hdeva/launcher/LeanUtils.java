// Stand-in for the Lean launcher host's utilities (com.hdeva.launcher, not served).
package com.hdeva.launcher;

import android.util.Log;

public final class LeanUtils {
    private LeanUtils() {
    }

    /** Reports an error the launcher survives. */
    public static void reportNonFatal(Throwable t) {
        Log.w("LeanUtils", "non-fatal", t);
    }
}
