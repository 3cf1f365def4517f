package overlay;

/**
 * Implemented by screens that may show purchase flows over themselves.
 */
public interface OverlayAware extends app.billing.ActivityHolder {
    /**
     * Whether the billing client should be connected while this screen is shown.
     */
    boolean shouldInitializeBillingClient();
}
