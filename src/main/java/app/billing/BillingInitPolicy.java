/*
 * Lets an implementer say whether the billing client should be initialized.
 */
package app.billing;

public interface BillingInitPolicy {
    boolean shouldInitializeBillingClient();
}
