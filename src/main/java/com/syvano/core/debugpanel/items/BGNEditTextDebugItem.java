/*
 * Debug-panel row with a text field: each edit is written to shared preferences under key and then
 * reported as the item's value. bindView keeps the preferences for afterTextChanged, and
 * releaseViews clears them together with the watcher, so edits after detach write nothing.
 */
package com.syvano.core.debugpanel.items;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.syvano.core.R;

import app.util2.CollectionUtils;

public class BGNEditTextDebugItem extends BaseDebugItem<String> implements TextWatcher {
    private EditText editText;
    private SharedPreferences boundPreferences;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String newString = s.toString();
        SharedPreferences preferences = boundPreferences;

        // The write is skipped when the view is unbound or the item has no key, but the value is
        // still updated below.
        if (preferences != null && key != null && !key.isEmpty()) {
            preferences.edit().putString(key, newString).apply();
        }

        // setValue fires the callback only when the text differs from the last reported value.
        setValue(s.toString());
    }

    @Override
    protected void releaseViews() {
        if (editText != null) editText.removeTextChangedListener(this);
        editText = null;
        boundPreferences = null;
    }

    @Override
    protected void bindView(View view, SharedPreferences preferences) {
        this.boundPreferences = preferences;
        editText = view.findViewById(R.id.c);

        if (!TextUtils.isEmpty(title)) {
            // The description becomes the starting text, not a hint. It is set before the watcher
            // is added, so it is neither saved nor reported.
            editText.setText(title);
        }

        // Removing the watcher first keeps a repeated bindView from registering it twice.
        editText.removeTextChangedListener(this);
        editText.addTextChangedListener(this);
    }

    public BGNEditTextDebugItem(@Nullable String key, @Nullable CollectionUtils.Consumer<String> callback) {
        super(key, callback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.b;
    }
}
