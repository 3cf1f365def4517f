/*
 * Uses the same purchase wiring as the onboarding offer but with no broadcast or navigation:
 * continue only finishes, and back keeps the default behaviour.
 */
package com.valsalor.vip;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;

import java.util.List;

import app.billing.PurchaseListener;

import mobi.bgn.launcher.R;

/**
 * The VIP offer opened from the running app (home screen, settings): what premium brings, the
 * subscription the app sells with its price and a button that buys it, and a button to go on with
 * the free version. Once the user is premium the screen closes.
 */
public class VIPActivityMainProcess extends BaseActivity implements PurchaseListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main_process);
        PurchaseManager.createPriceBinder(this, null, null, (TextView) findViewById(R.id.vipMainPriceText), false);
        // buySecondary starts the purchase, and its outcome comes back through the
        // PurchaseListener callbacks below.
        findViewById(R.id.vipMainBuyButton).setOnClickListener(v -> PurchaseManager.buySecondary(this));
        findViewById(R.id.vipMainContinueButton).setOnClickListener(v -> finish());
    }

    @Override
    public void onPurchasesUpdated() {
        // Closes only when isAlive holds and premium is unlocked; other purchase updates leave the
        // screen open.
        if (isAlive() && PurchaseManager.isPremiumUnlocked()) {
            finish();
        }
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> list) {
    }
}
