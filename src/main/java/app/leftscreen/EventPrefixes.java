/*
 * Process-wide static strings that screens use to carry prefixes and source tags between calls.
 * The debug log grows by appending, while the pending, error and default values are replaced or
 * cleared. The alias methods at the end map the screens' names onto these accessors and hold no
 * state of their own.
 */
package app.leftscreen;

public class EventPrefixes {
    private static String debugLog = "";
    private static String pendingLog = "";
    private static String errorLog = "";
    private static String defaultLog = "";
    private static Boolean debugEnabled = false;

    @SuppressWarnings("ConstantConditions")
    public static String getLog(boolean forErrors) {
        String lastPrefix;
        if(forErrors) {
            lastPrefix = selectFirst(defaultLog, "");
        }else
            lastPrefix = defaultLog;
        return lastPrefix;
    }

    public static void appendDebug(String prefix) {
        // Appends with no separator: after appendDebug("a") and appendDebug("b") the debug log is
        // "ab" until clearDebug or setDebugLog.
        debugLog += prefix;
    }

    public static void appendError(String prefix) {
        errorLog += prefix;
    }

    public static void clearDebug() {
        debugLog = "";
    }

    public static void clearPending() {
        pendingLog = "";
    }

    public static void clearError() {
        errorLog = "";
    }

    private static <T> T selectFirst(T param1, T param2) {
        return param1;
    }

    public static String getDebugLog() {
        return debugLog;
    }

    public static String getPendingLog() {
        return pendingLog;
    }

    public static void setDebugLog(String debugLog) {
        EventPrefixes.debugLog = debugLog;
    }

    public static void setPendingLog(String pendingLog) {
        EventPrefixes.pendingLog = pendingLog;
    }

    public static void setDefaultLog(String defaultLog) {
        EventPrefixes.defaultLog = defaultLog;
    }

    public static void setErrorLog(String errorLog) {
        EventPrefixes.errorLog = errorLog;
    }

    // The names the screens call: the prefix is the debug log, the "from" parameter the pending
    // log, the source tag the error log.

    public static String getPrefix() { return getDebugLog(); }
    /**
     * Unlike getPrefix(), this reads the default log through getLog, not the debug log.
     */
    public static String getPrefix(boolean forErrors) { return getLog(forErrors); }
    public static void addPrefix(String prefix) { appendDebug(prefix); }
    /**
     * The clearing aliases differ: reset empties the debug log, clear empties the pending log and
     * release empties the error log. Only setDefaultLog changes the default log.
     */
    public static void reset() { clearDebug(); }
    public static void clear() { clearPending(); }
    public static void release() { clearError(); }
    public static void setFromParameter(String from) { setPendingLog(from); }
    public static void logEvent(String from) { setPendingLog(from); }
    public static String getBrowserFrom() { return getPendingLog(); }
    public static String getPromoKey() { return getPendingLog(); }
    public static void setSourceTag(String tag) { setErrorLog(tag); }
    public static void track(String tag) { setErrorLog(tag); }
    public static void logButton(String tag) { setErrorLog(tag); }
}
