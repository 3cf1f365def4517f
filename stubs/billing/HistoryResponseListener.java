// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (com.android.billingclient:billing, not served
// on Maven Central), under the name the code imports it by (billing.HistoryResponseListener).
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface HistoryResponseListener {
    void onHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases);
}
