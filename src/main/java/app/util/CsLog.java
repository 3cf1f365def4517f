/*
 * Static logging helpers that prefix every category with "CS-" to form the Android log tag. Errors
 * and warnings go to Log.e and Log.w, while the debug path emits nothing.
 */
package app.util;

import android.util.Log;

import androidx.annotation.Nullable;

public class CsLog {

    public static void logDebug(String category, String message) {
        logDebugThrowable(category, message, null);
    }

    // Builds the tag only; debug output is not emitted.
    public static void logDebugThrowable(String category, String message, @Nullable Throwable throwable) {
        StringBuilder log = new StringBuilder();
        String prefix = "CS-";
        log.append(prefix).append(category);
    }

    /**
     * Passes a null throwable, so only the message is logged.
     */
    public static void logError(String category, String message) {
        logErrorThrowable(category, message, null);
    }

    public static void logErrorThrowable(String category, String message, @Nullable Throwable throwable) {
        String prefix = "CS-";
        Log.e(prefix + category, message, throwable);
    }

    public static void logWarningThrowable(String category, String message, @Nullable Throwable throwable) {
        String prefix = "CS-";
        Log.w(prefix + category, message, throwable);
    }
}
