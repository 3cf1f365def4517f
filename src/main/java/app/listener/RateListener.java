/*
 * Receives the rate dialog's outcomes: rating, store failure, postponing, cancelling and
 * dismissal.
 */
package app.listener;

/**
 * Told what the user did in the rate dialog.
 */
public interface RateListener {
    void onRateClicked();

    void onRateHandled();

    void onStoreOpenFailed();

    void onLaterClicked();

    void onCancelled();

    void onDismiss();

    void onBackgroundClicked();
}
