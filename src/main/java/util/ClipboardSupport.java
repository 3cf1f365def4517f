/*
 * isSupported reports false when loading ClipboardManager's class by name throws anything;
 * otherwise it reports whether the service name constant is set.
 */
package util;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * Whether the platform clipboard can be used from this process.
 */
public final class ClipboardSupport {
    private ClipboardSupport() {
    }

    public static boolean isSupported() {
        try {
            Class.forName(ClipboardManager.class.getName());
            return Context.CLIPBOARD_SERVICE != null;
        } catch (Throwable t) {
            return false;
        }
    }
}
