/*
 * Keeps a price view, and optionally a period view, in step with the secondary product's sku
 * details. The constructor registers a purchase listener with PurchaseManager, and each
 * onPurchasesReady call runs bind. bind reads the details from PurchaseManager, not from the list
 * the callback receives, and writes the texts. The listener stays registered until a callback
 * finds the owner no longer alive.
 */
package com.syvano.purchases;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.LifecycleHost;

import java.util.List;

import app.billing.PurchaseListener;

/**
 * Shows the price of the product the app sells (its long subscription), and its period when a
 * period view is given, while the owner is alive: now if the sku details are there, and again each
 * time the purchase manager reports the purchases ready. Without sku details the views are left as
 * they are.
 */
public class PriceViewBinder {
    PriceViewBinder(LifecycleHost<?> owner, @Nullable PriceTextProvider textProvider, @Nullable TextView periodView,
            @NonNull TextView priceView, boolean upperCase) {
        PurchaseManager.addStateListener(new PurchaseListener() {
            @Override
            public void onPurchasesReady(List<SkuDetails> list) {
                // Unregistering here is the only cleanup: a dead owner's views are never touched,
                // and the listener removes itself on the first callback after the owner died.
                if (!owner.isAlive()) {
                    PurchaseManager.removeStateListener(this);
                    return;
                }
                bind(owner, textProvider, periodView, priceView, upperCase);
            }

            @Override
            public void onPurchasesUpdated() {
            }
        });
    }

    private static void bind(LifecycleHost<?> owner, @Nullable PriceTextProvider textProvider, @Nullable TextView periodView,
            @NonNull TextView priceView, boolean upperCase) {
        // Fetched from PurchaseManager for the secondary sku id on every call, so each refresh
        // uses the current details.
        SkuDetails skuDetails = PurchaseManager.getSkuDetails(PurchaseManager.getSecondarySkuId());
        if (skuDetails == null) {
            return;
        }
        CharSequence price = textProvider == null ? null : textProvider.getPriceText(owner.asContext(), skuDetails);
        // Without a provider, or when it returns null, the formatted price from PurchaseManager is
        // used, upper-cased or not as the constructor was told.
        priceView.setText(price != null ? price : PurchaseManager.getPriceText(owner.asContext(), skuDetails, upperCase));
        if (periodView != null) {
            periodView.setText(PurchaseManager.getPeriodLabel(owner.asContext(), skuDetails));
        }
    }
}
