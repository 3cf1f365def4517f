package com.valsalor.vip;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.syvano.core.BaseActivity;

import mobi.bgn.launcher.R;

/**
 * The VIP offer opened from the running app (home screen, settings): what premium brings, and a
 * button to go on with the free version.
 */
public class VIPActivityMainProcess extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_main_process);
        findViewById(R.id.vipMainContinueButton).setOnClickListener(v -> finish());
    }
}
