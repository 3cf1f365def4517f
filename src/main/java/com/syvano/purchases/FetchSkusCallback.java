/*
 * Receives the outcome of the remote SKU-list request started by FetchSkusRunnable. On error it
 * falls back to the three fallback lists that the runnable carried. On success it applies the
 * received data through the manager. Both paths end the fetchSkus trace and finish the shared
 * completion, so anything waiting on it is released either way.
 */
package com.syvano.purchases;

import java.util.Map;

import util.TraceUtils;

class FetchSkusCallback implements PurchaseTracker.SkuListCallback {
    final FetchSkusRunnable parent;

    @Override
    public void onError(int code, String errorMessage, Throwable throwable) {
        FetchSkusRunnable fetchSkusRunnable = parent;
        fetchSkusRunnable.manager.useFallbackSkus(errorMessage, throwable, fetchSkusRunnable.fallbackSkus1, fetchSkusRunnable.fallbackSkus2, fetchSkusRunnable.fallbackSkus3);
        TraceUtils.end("fetchSkus");
        parent.completion.finish();
    }

    @Override
    public void onSkusReceived(Map<String, Object> skuData) {
        PurchaseManager2 purchaseManager = parent.manager;
        purchaseManager.applyRemoteSkusLegacy(purchaseManager.application, skuData);
        TraceUtils.end("fetchSkus");
        parent.completion.finish();
    }

    FetchSkusCallback(FetchSkusRunnable fetchSkusRunnable) {
        this.parent = fetchSkusRunnable;
    }
}
