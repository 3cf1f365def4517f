// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing, not served on
// Maven Central), under the name and method names the code uses (billing.ConnectionStateListener).
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConnectionStateListener {
    void onSetupFinished(BillingResult result);

    void onDisconnected();
}
