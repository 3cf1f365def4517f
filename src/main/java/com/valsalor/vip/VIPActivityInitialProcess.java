/*
 * onCreate binds the price text and the two buttons, and the buy button starts a purchase through
 * PurchaseManager. Results come back through the PurchaseListener callbacks. Every way out (the
 * continue button, back, premium unlocked) goes through leave. leave broadcasts the finish, opens
 * home only when launchedFromOnboarding was set, and then finishes.
 */
package com.valsalor.vip;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;

import java.util.List;

import app.billing.PurchaseListener;

import mobi.bgn.launcher.R;

/**
 * The VIP offer shown once at the end of onboarding: the subscription the app sells with its price
 * and a button that buys it. Continuing with the free version, or becoming premium, closes the
 * onboarding screen behind it (its "OptimizationAIActivity.FINISH" broadcast) and, when the screen
 * came from onboarding, opens this app's home screen.
 */
public class VIPActivityInitialProcess extends BaseActivity implements PurchaseListener {
    /**
     * Set by the onboarding screen just before it starts this one.
     */
    public static boolean launchedFromOnboarding = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_initial_process);
        PurchaseManager.createPriceBinder(this, null, null, (TextView) findViewById(R.id.price_vipInitial_Text), false);
        findViewById(R.id.buy_vipInitial_Button).setOnClickListener(v -> PurchaseManager.buySecondary(this));
        findViewById(R.id.continue_vipInitial_Button).setOnClickListener(v -> leave());
    }

    private void leave() {
        // Sent on every leave, whether or not the flag is set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OptimizationAIActivity.FINISH"));
        if (launchedFromOnboarding) {
            // Cleared before home is started, so a second leave in the same process does not open
            // home again.
            launchedFromOnboarding = false;
            try {
                // Limited to this package's home activity. NEW_TASK with CLEAR_TASK starts it in a
                // fresh task and clears what that task held.
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    public void onPurchasesUpdated() {
        // Leaves only when isAlive holds and premium is unlocked; any other purchase update keeps
        // the offer open.
        if (isAlive() && PurchaseManager.isPremiumUnlocked()) {
            leave();
        }
    }

    @Override
    public void onPurchasesReady(List<SkuDetails> list) {
    }
}
