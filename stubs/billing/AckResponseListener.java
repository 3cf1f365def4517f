// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient:billing, not
// served on Maven Central), under the name the code imports it by (billing.AckResponseListener).
package billing;

import com.android.billingclient.api.BillingResult;

public interface AckResponseListener {
    void onAckResponse(BillingResult result);
}
