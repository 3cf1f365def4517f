/*
 * Writes tagged messages to Android's log, prefixing each tag with TRuntime. and asking
 * Log.isLoggable before any formatting, so a disabled level costs only that check.
 */
package app.log;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings({"WeakerAccess"})
public final class RuntimeLogger {
    // Keeps the first 23 characters; the prefix uses 9 of them, so TRuntime.NetworkConnection (26
    // characters) becomes TRuntime.NetworkConnect.
    private static String limitTag(@NonNull String prefix, @NonNull String tag) {
        final String actualTag = prefix + tag;
        return actualTag.length() > 23 ? actualTag.substring(0, 23) : actualTag;
    }

    @NonNull
    private static String buildTag(@NonNull String tag) {
        // Android before API 26 rejects tags longer than 23 characters, so the tag is cut only
        // there and newer versions get it whole.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return limitTag("TRuntime.", tag);
        else
            return "TRuntime." + tag;
    }

    public static void debugFormat(@NonNull String tag, @NonNull String format, @Nullable Object data) {
        final String actualTag = buildTag(tag);
        if (Log.isLoggable(actualTag, Log.DEBUG))
            String.format(format, data);
    }

    // Log.e writes the throwable's stack trace after the prefix message.
    public static void error(@NonNull String tag, @NonNull String prefix, @NonNull Throwable throwable) {
        final String actualTag = buildTag(tag);
        if (Log.isLoggable(actualTag, Log.ERROR))
            Log.e(actualTag, prefix, throwable);
    }

    public static void debugFormatAll(@NonNull String tag, @NonNull String format, @Nullable Object... data) {
        final String actualTag = buildTag(tag);
        if (Log.isLoggable(actualTag, Log.DEBUG))
            String.format(format, data);
    }

    // data is a single format argument: even an array passed here is wrapped as one argument
    // rather than spread over the format's placeholders.
    public static void info(@NonNull String tag, @NonNull String format, @Nullable Object data) {
        final String actualTag = buildTag(tag);
        if (Log.isLoggable(actualTag, Log.INFO))
            Log.i(actualTag, String.format(format, data));
    }

    public static void warn(@NonNull String tag, @NonNull String format, @Nullable Object data) {
        final String actualTag = buildTag(tag);
        if (Log.isLoggable(actualTag, Log.WARN))
            Log.w(actualTag, String.format(format, data));
    }
}
