// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing, not served on Maven Central):
// is told of purchase updates (the result of a purchase flow).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list);
}
