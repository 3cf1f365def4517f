/*
 * Both methods call straight through to android.os.Trace, so nested sections must end in the
 * reverse order of their begins.
 */
package util;

import android.os.Trace;

/**
 * Marks a named section in the system trace; every begin must be followed by an end on the same
 * thread.
 */
public final class TraceUtils {
    private TraceUtils() {
    }

    public static void begin(String sectionName) {
        Trace.beginSection(sectionName);
    }

    /**
     * Ends the innermost open section; the name only documents which one.
     */
    public static void end(String sectionName) {
        Trace.endSection();
    }
}
