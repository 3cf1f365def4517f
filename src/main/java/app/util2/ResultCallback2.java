/*
 * Three-outcome callback: a nullable success value, a failure with a required message, and
 * completion.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback2<T> {

    void onSuccess(@Nullable T value);
    void onFailure(@NonNull String message, @Nullable Exception ex);
    void onComplete();

}
