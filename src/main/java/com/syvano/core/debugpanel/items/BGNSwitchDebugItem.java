/*
 * Debug-panel row with a labelled switch backed by a boolean preference. Binding restores the
 * stored state, and user changes are saved under key and reported as the value. Changes are
 * ignored while the switch is disabled. A tap on the R.id.b view toggles the switch through the
 * same listener.
 */
package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.syvano.core.R;
import com.syvano.core.debugpanel.BGNDebugPanelActivityHandler;
import com.syvano.core.debugpanel.DebugPanelPrefs;

import app.util2.CollectionUtils;

public class BGNSwitchDebugItem extends BaseDebugItem<Boolean> {
    private SwitchCompat switchView;

    private void onSwitchChanged(SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // A change on a disabled switch is dropped before anything is saved or reported.
        if (!buttonView.isEnabled()) return;
        if (!TextUtils.isEmpty(key)) {
            preferences.edit().putBoolean(key, isChecked).apply();
        }

        setValue(isChecked);
    }

    @Override
    protected void releaseViews() {
        if (switchView != null) switchView.setOnCheckedChangeListener(null);
        switchView = null;
    }

    @Override
    protected void bindView(View view, SharedPreferences preferences) {
        if (!TextUtils.isEmpty(title)) {
            TextView textView = view.findViewById(R.id.e);
            textView.setText(title);
        }

        switchView = view.findViewById(R.id.d);

        if (!TextUtils.isEmpty(key)) {
            // A missing entry reads as unchecked. Any earlier listener is cleared first, so
            // restoring the state is not saved or reported as a change.
            boolean checked = preferences.getBoolean(key, false);
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(checked);
        }

        // The listener captures these preferences. releaseViews removes it, so the reference is
        // dropped after detach.
        switchView.setOnCheckedChangeListener((b, c) -> onSwitchChanged(preferences, b, c));
        BGNDebugPanelActivityHandler.setControlEnabled(switchView, key, DebugPanelPrefs.isKeyEnabled(key));

        // Register the click listener and forward the click to the switch.
        view.findViewById(R.id.b).setOnClickListener(this::onToggleClicked);
    }

    public BGNSwitchDebugItem(@NonNull String key, @Nullable CollectionUtils.Consumer<Boolean> callback) {
        super(key, callback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.c;
    }

    /**
     * toggle() changes the checked state, which runs onSwitchChanged, so row taps are saved and
     * reported like direct switch taps.
     */
    private void onToggleClicked(View v) {
        switchView.toggle();
    }
}
