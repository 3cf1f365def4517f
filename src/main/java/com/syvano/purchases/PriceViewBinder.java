package com.syvano.purchases;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.LifecycleHost;

/**
 * Shows the primary product's price, and its period when a period view is given, while the owner
 * is alive. Without sku details the views are left as they are.
 */
public class PriceViewBinder {
    PriceViewBinder(LifecycleHost<?> owner, @Nullable PriceTextProvider textProvider, @Nullable TextView periodView,
            @NonNull TextView priceView, boolean upperCase) {
        SkuDetails skuDetails = PurchaseManager.getSkuDetails(PurchaseManager.getPrimarySkuId());
        if (!owner.isAlive() || skuDetails == null) {
            return;
        }
        CharSequence price = textProvider == null ? null : textProvider.getPriceText(owner.asContext(), skuDetails);
        priceView.setText(price != null ? price : PurchaseManager.getPriceText(owner.asContext(), skuDetails, upperCase));
        if (periodView != null) {
            periodView.setText(PurchaseManager.getPeriodLabel(owner.asContext(), skuDetails));
        }
    }
}
