/*
 * Declares static entry points, one per ResultCallback2 outcome: success with a nullable value,
 * failure with a required message and an optional exception, and completion.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CallbackDispatcher<T> {

    public static <T> void dispatchFailure(ResultCallback2<T> callback, @NonNull String message,
            @Nullable Exception exception) {
    }

    public static <T> void dispatchComplete(ResultCallback2<T> callback) {
    }

    public static <T> void dispatchSuccess(ResultCallback2<T> callback, @Nullable T value) {
    }

}
