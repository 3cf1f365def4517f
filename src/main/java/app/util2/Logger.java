/*
 * Forwards every call straight to android.util.Log, with tag and message unchanged. The many names
 * are aliases in four groups (verbose and debug, info, warn, error), so the method a caller picks
 * only decides the priority written. Nothing is filtered or formatted here; whether a line reaches
 * logcat depends only on the system's level for the tag.
 */
package app.util2;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * The app's log: one place for the levels its callers name (debug, info, warn, error and their other spellings).
 */
public final class Logger {

    private Logger() {
    }

    /**
     * The debug aliases all write at DEBUG through Log.d, and the overloads that take a Throwable
     * accept null.
     */
    public static void debug(String tag, String message) { Log.d(tag, message); }
    public static void debug(String tag, String message, @Nullable Throwable t) { Log.d(tag, message, t); }
    public static void d(String tag, String message, @Nullable Throwable t) { Log.d(tag, message, t); }
    public static void logDebug(String tag, String message) { Log.d(tag, message); }
    public static void debugTrace(String tag, String message, @Nullable Throwable t) { Log.d(tag, message, t); }
    /**
     * verbose and trace write at VERBOSE, a lower priority than debug.
     */
    public static void verbose(String tag, String message) { Log.v(tag, message); }
    public static void verbose(String tag, String message, @Nullable Throwable t) { Log.v(tag, message, t); }
    public static void trace(String tag, String message, @Nullable Throwable t) { Log.v(tag, message, t); }

    /**
     * info, logInfo, notice and both log overloads write at INFO; log is not a separate level.
     */
    public static void info(String tag, String message) { Log.i(tag, message); }
    public static void info(String tag, String message, @Nullable Throwable t) { Log.i(tag, message, t); }
    public static void logInfo(String tag, String message) { Log.i(tag, message); }
    public static void notice(String tag, String message) { Log.i(tag, message); }
    public static void log(String tag, String message) { Log.i(tag, message); }
    public static void log(String tag, String message, @Nullable Throwable t) { Log.i(tag, message, t); }

    /**
     * All seven warn spellings write at WARN; warnWithCause and warnException differ from warn
     * only in name.
     */
    public static void warn(String tag, String message) { Log.w(tag, message); }
    public static void warn(String tag, String message, @Nullable Throwable t) { Log.w(tag, message, t); }
    public static void warning(String tag, String message) { Log.w(tag, message); }
    public static void warning(String tag, String message, @Nullable Throwable t) { Log.w(tag, message, t); }
    public static void logWarning(String tag, String message) { Log.w(tag, message); }
    public static void warnWithCause(String tag, String message, @Nullable Throwable t) { Log.w(tag, message, t); }
    public static void warnException(String tag, String message, @Nullable Throwable t) { Log.w(tag, message, t); }

    /**
     * The error group, including exception, logException and severe, writes at ERROR, the highest
     * priority used here.
     */
    public static void error(String tag, String message) { Log.e(tag, message); }
    public static void error(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void logError(String tag, String message) { Log.e(tag, message); }
    public static void logError(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void logErrorWithThrowable(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void errorWithCause(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void exception(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void logException(String tag, String message, @Nullable Throwable t) { Log.e(tag, message, t); }
    public static void severe(String tag, String message) { Log.e(tag, message); }
}
