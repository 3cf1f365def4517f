/*
 * Lifecycle callbacks for consent content, plus errors with optional details.
 */
package app.consent;

import androidx.annotation.Nullable;

public interface ConsentListener {
    void onInitialized();
    void onDismissed();
    void onShown();
    void onError(@Nullable String message, @Nullable Throwable throwable);
}
