/*
 * Listener contract for the progress of purchase verification and acknowledgement. Only
 * onNewPurchaseDetected has a default, so every implementer must handle the start, completion,
 * error and per-purchase verified and acknowledged outcomes. Every purchase argument is nullable,
 * so a handler cannot rely on one being present.
 */
package billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

/**
 * Hears how the purchases found by a query go through verification and acknowledgement:
 * PurchaseManager tells every registered listener (addAcknowledgementListener), e.g. the pending
 * subscription worker, which waits for onAllAcknowledgementsFinished.
 */
public interface WindowFocusFragment {
    /** A purchase the app did not know before was found; most listeners need not hear it. */
    default void onNewPurchaseDetected() {
    }

    void onAcknowledgementStarted(int acknowledgementsCount);

    void onAllAcknowledgementsFinished();

    void onError(@Nullable Purchase failedPurchase, int errorCode, @Nullable String errorMessage, @Nullable Exception cause);

    void onPurchaseAcknowledged(@Nullable Purchase purchase);

    void onPurchaseNotAcknowledged(@Nullable Purchase purchase);

    void onPurchaseNotVerified(@Nullable Purchase purchase, @Nullable String errorMessage);

    void onPurchaseVerified(@Nullable Purchase purchase);
}
