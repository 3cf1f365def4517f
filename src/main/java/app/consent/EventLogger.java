/*
 * Receives a named event plus an optional, nullable varargs data array.
 */
package app.consent;

import androidx.annotation.Nullable;

import app.util.Pair2;

public interface EventLogger {
    void logEvent(String event, @Nullable Pair2<String, Object>... data);
}
