/*
 * Builds the debug panel screen for a BaseActivity. setupPanel sets the layout, picks a text
 * colour from the theme background, binds four DebugSettings switches and shows the controller's
 * status message. Toggles write straight through to DebugSettings using the activity's debug panel
 * controller. Forced keys appear greyed out and can't be clicked, and status updates show or hide
 * the status container. panelView and statusView are assigned in setupPanel, so showStatusText
 * must not run before it, and both check through ThreadChecker that they are on the main thread.
 */
package com.valsalor.analyticsmodule.debugpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.valsalor.analyticsmodule.R;
import com.valsalor.analyticsmodule.UnitUtils;
import com.syvano.core.BaseActivity;
import com.google.android.material.internal.TextWatcherAdapter;

import java.lang.ref.WeakReference;

public class BGNDebugPanelActivityHandler {
    private final BaseActivity activity;
    private View panelView;
    private TextView statusView;

    public BGNDebugPanelActivityHandler(BaseActivity activity) {this.activity = activity;}

    /**
     * The stored state is loaded before a listener is attached, so loading it does not write it
     * back through onToggleChanged.
     */
    private void setupToggle(CompoundButton toggle, String key) {
        toggle.setChecked(DebugSettings.isEnabled(key));
        toggle.setOnCheckedChangeListener((button, isChecked) -> onToggleChanged(key, button, isChecked));

        ViewGroup parent = (ViewGroup) toggle.getParent();
        // A forced key locks the row: the parent is disabled, made half transparent and loses its
        // click handler; otherwise tapping anywhere on the row flips the switch.
        if (DebugSettings.isForced(key)) {
            parent.setEnabled(false);
            parent.setClickable(false);
            parent.setFocusable(false);
            parent.setAlpha(0.5f);
            parent.setOnClickListener(null);
            toggle.setChecked(DebugSettings.isEnabled(key));
        } else {
            parent.setEnabled(true);
            parent.setClickable(true);
            parent.setFocusable(true);
            parent.setAlpha(1);
            parent.setOnClickListener(view -> toggle.toggle());
        }
    }

    private void onToggleChanged(String key, CompoundButton toggle, boolean isChecked) {
        DebugSettings.setEnabled(activity.getDebugPanelController(), key, isChecked);

    }

    private void showStatusText(String status) {
        ThreadChecker.checkMainThread();

        // A null or empty message hides the whole status container instead of showing a blank
        // line.
        if (!TextUtils.isEmpty(status)) {
            statusView.setText(status);
            UnitUtils.show(panelView);
        } else {
            UnitUtils.hide(panelView);
        }
    }

    @SuppressLint("RestrictedApi")
    public void setupPanel() {
        ThreadChecker.checkMainThread();

        activity.setupContentView(R.layout.activity_debug_panel, false, R.id.focus_view, R.id.panel_content);

        TypedValue typedValue = new TypedValue();
        int color;
        // Falls back to a near-white grey when the theme gives no background colour.
        if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true))
            color = typedValue.data;
        else
            color = 0xfffafafa;

        // Luminance above 0.6 counts as light: the fallback grey gets dark text and light system
        // bars, and a black background gets white text.
        boolean isColoredLight = ColorUtils.calculateLuminance(color) > 0.6;

        int textAndIndicatorColor = isColoredLight ? 0xff363636 : 0xffffffff;

        UnitUtils.setLightSystemBars(activity.getWindow().getDecorView(), isColoredLight);

        // Recolours every TextView under the decor view, so it must run after setupContentView has
        // put the layout in place.
        UnitUtils.forEachView(activity.getWindow().getDecorView(), view -> {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(textAndIndicatorColor);
            }
        });

        panelView = activity.findViewById(R.id.status_container);
        statusView = activity.findViewById(R.id.status_text);

        if (activity.getActionBarHelper() != null)
            activity.getActionBarHelper().hide();

        setupToggle(activity.findViewById(R.id.show_ads_switch), "show_ads");
        setupToggle(activity.findViewById(R.id.test_ads_switch), "test_ads");
        setupToggle(activity.findViewById(R.id.remote_config_switch), "remote_config");
        setupToggle(activity.findViewById(R.id.funding_choices_switch), "funding_choices");

        showStatusText(activity.getDebugPanelController().getStatusMessage());
        // The current message is shown first, and later ones arrive through the listener
        // registered against the activity.
        activity.getDebugPanelController().addStatusListener(activity, this::showStatusText);

        EditText pass = activity.findViewById(R.id.password_edit_text);
        final View focusable = activity.findViewById(R.id.focus_view);

        pass.addTextChangedListener(new TextWatcherAdapter() {
            private boolean alreadyHidden = false;

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // Once the passphrase is typed, hide the keyboard and move on to the focus view
                if ("kingburger".equals(editable.toString())) {
                    // The flag limits the keyboard hide and focus move to the first time the
                    // passphrase matches, even if it is typed again.
                    if (!alreadyHidden) {
                        alreadyHidden = true;
                        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        WeakReference<ResultReceiver> imeReceiverWeakReference = new WeakReference<>(new ResultReceiver(new Handler(Looper.getMainLooper())) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);

                                // Code 0 is InputMethodManager.RESULT_UNCHANGED_SHOWN, meaning the
                                // keyboard was still shown, so a second hide is requested.
                                if (resultCode == 0)
                                    imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
                            }
                        });

                        imm.hideSoftInputFromWindow(pass.getWindowToken(), 0, imeReceiverWeakReference.get());

                        // Focus moves to the focus view so the password field does not keep it.
                        UnitUtils.requestFocus(focusable);
                    }
                }
            }
        });
    }
}
