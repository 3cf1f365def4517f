/*
 * A hook that PriceViewBinder.bind calls on every refresh, with the owner's context and the
 * secondary product's sku details.
 */
package com.syvano.purchases;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

/**
 * Gives the price text a PriceViewBinder shows; null leaves the binder's own text.
 */
public interface PriceTextProvider {
    @Nullable
    CharSequence getPriceText(Context context, SkuDetails skuDetails);
}
