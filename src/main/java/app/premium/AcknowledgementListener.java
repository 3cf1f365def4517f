package app.premium;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

/**
 * Listener receiving updates on the status of purchase acknowledging.
 */
public interface AcknowledgementListener {

    /**
     * Called when a new purchase was detected.
     */
    void onNewPurchaseDetected();

    /**
     * Called when a purchase was verified.
     *
     * @param purchase The verified purchase.
     */
    void onPurchaseVerified(@Nullable Purchase purchase);

    /**
     * Called when a purchase could not be verified.
     *
     * @param purchase The purchase that failed the verification, if known.
     * @param reason   The reason why the purchase was not verified.
     */
    void onPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String reason);

    /**
     * Called when a purchase was acknowledged.
     *
     * @param purchase The acknowledged purchase.
     */
    void onPurchaseAcknowledged(@Nullable Purchase purchase);

    /**
     * Called when a purchase was not acknowledged.
     *
     * @param purchase The purchase that was not acknowledged.
     */
    void onPurchaseNotAcknowledged(@Nullable Purchase purchase);

    /**
     * Called when the acknowledging process starts.
     *
     * @param totalProcessCount The total amount of pending purchases.
     */
    void onAcknowledgementStarted(int totalProcessCount);

    /**
     * Called when all purchases were processed.
     */
    void onAllAcknowledgementsFinished();

    /**
     * Called when an error occurs during the acknowledging process.
     *
     * @param purchase     The affected purchase, if applicable.
     * @param responseCode The purchase response code, if applicable.
     * @param message      Additional information about the error.
     * @param debugMessage The exception that caused the error, if any.
     */
    void onError(@Nullable Purchase purchase, int responseCode,
                 @Nullable String message, @Nullable Exception debugMessage);
}
