// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient:billing, not served on Maven Central):
// receives an asynchronous purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
