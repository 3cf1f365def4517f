package com.valsalor.vip;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.core.BaseActivity;

import mobi.bgn.launcher.R;

/**
 * The VIP offer shown once at the end of onboarding. Continuing with the free version closes the
 * onboarding screen behind it (its "OptimizationAIActivity.FINISH" broadcast) and, when the screen
 * came from onboarding, opens this app's home screen.
 */
public class VIPActivityInitialProcess extends BaseActivity {
    /**
     * Set by the onboarding screen just before it starts this one.
     */
    public static boolean launchedFromOnboarding = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_initial_process);
        findViewById(R.id.continue_vipInitial_Button).setOnClickListener(v -> continueFree());
    }

    private void continueFree() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("OptimizationAIActivity.FINISH"));
        if (launchedFromOnboarding) {
            launchedFromOnboarding = false;
            try {
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        continueFree();
    }
}
