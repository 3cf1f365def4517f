/*
 * Shows the network-change layout, fills its message from a string resource, and finishes when the
 * OK button is clicked; it holds no state.
 */
package com.valsalor;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mobi.bgn.launcher.R;

/**
 * The dialog the home screen shows when the device's network changed while network optimization
 * is on: it tells the user so and closes with its button.
 */
public class NetworkChangeDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_change_dialog);
        // Finishing is all the button does; no result is reported to the caller.
        findViewById(R.id.networkChangeOkButton).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.networkChangeMessage)).setText(R.string.network_change_message);
    }
}
