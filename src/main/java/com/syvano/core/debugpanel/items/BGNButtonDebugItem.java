/*
 * Debug-panel row with one button: binding shows the description as its label, and each click
 * reports to the callback, with no stored preference and no value. Unbinding removes the click
 * listener.
 */
package com.syvano.core.debugpanel.items;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.syvano.core.R;

import app.util2.CollectionUtils;

public class BGNButtonDebugItem extends BaseDebugItem<Void> {
    private Button button;

    @Override
    protected void releaseViews() {
        if (button != null) button.setOnClickListener(null);
        button = null;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void bindView(View view, SharedPreferences preferences) {
        button = view.findViewById(R.id.a);

        if (!TextUtils.isEmpty(title)) {
            button.setText(title);
        } else {
            // This text is shown when no description was set through setDescription before
            // attachTo.
            button.setText("null");
        }

        button.setOnClickListener(this::onButtonClicked);
    }

    public BGNButtonDebugItem(@Nullable CollectionUtils.Consumer<Void> callback) {
        super(null, callback);
    }

    /**
     * Calls dispatchValueChange directly instead of setValue, so every click fires even though the
     * value stays null and the callback receives null.
     */
    private void onButtonClicked(View v) {
        dispatchValueChange();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a;
    }
}
