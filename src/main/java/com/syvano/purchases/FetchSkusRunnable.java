/*
 * Requests the SKU list from the manager's web service. It carries the completion and three
 * fallback SKU lists so that FetchSkusCallback can use them if the request fails.
 */
package com.syvano.purchases;

import java.util.List;

import app.util2.ThrowableSource;

class FetchSkusRunnable implements Runnable {
    final PurchaseManager2 manager;
    final ThrowableSource completion;
    final List fallbackSkus1;
    final List fallbackSkus2;
    final List fallbackSkus3;

    FetchSkusRunnable(PurchaseManager2 parent, ThrowableSource innerCompletion, List fSkus1, List fSkus2, List fSkus3) {
        this.manager = parent;
        this.completion = innerCompletion;
        this.fallbackSkus1 = fSkus1;
        this.fallbackSkus2 = fSkus2;
        this.fallbackSkus3 = fSkus3;
    }

    @Override
    public void run() {
        manager.webService.fetchSkuList(new FetchSkusCallback(this));
    }
}
