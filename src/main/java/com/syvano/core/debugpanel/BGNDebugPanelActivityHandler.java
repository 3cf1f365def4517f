/*
 * Builds and runs the debug panel screen for a BaseActivity. onPreCreate records the screen view
 * and must run before onCreate. onCreate inflates the layout, picks a text color that contrasts
 * with the theme background, attaches the registered debug items and binds four switches to the
 * flags stored by DebugPanelPrefs. Each switch change is logged as an analytics event and written
 * back through DebugPanelPrefs.applyOverride. A message bar shows the app id and any later
 * messages from the application callback. A password field fades out once its text equals
 * DebugPanelPrefs.password, unless the launching intent asked for it to be hidden from the start.
 */
package com.syvano.core.debugpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.ColorUtils;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.R;
import com.syvano.core.BaseActivity;
import com.syvano.core.LifecycleListener;
import com.syvano.core.FocusEventTracker;
import com.syvano.core.debugpanel.items.BaseDebugItem;
import com.google.android.material.internal.TextWatcherAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;
import app.util2.ViewUtils;

public class BGNDebugPanelActivityHandler {
    /**
     * Extra key shared with DebugPanelPrefs.openDebugPanel; both sides turn it into a string with
     * CollectionUtils.bytesToString, so they always agree on the key.
     */
    public static final byte[] showPanelExtraKey = {115, 104, 111, 119, 80, 97, 115, 115, 119, 111, 114, 100};
    private final BaseActivity activity;
    private View messageContainer;
    private TextView messageView;
    /**
     * Set only by onPreCreate; onCreate checks it to enforce the call order.
     */
    private boolean preCreateCalled = false;

    public BGNDebugPanelActivityHandler(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the stored flag for key on the switch, then routes every later change to
     * onToggleChanged.
     */
    private void setupToggle(CompoundButton toggle, String key) {
        toggle.setChecked(DebugPanelPrefs.readOverride(key));
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(key, buttonView, isChecked));

        ViewGroup parent = (ViewGroup) toggle.getParent();

        setControlEnabled(toggle, key, DebugPanelPrefs.isKeyEnabled(key));

        // When the key is enabled, the row's click listener is cleared. Otherwise tapping anywhere
        // on the parent row flips the switch, which fires the same change listener.
        if(DebugPanelPrefs.isKeyEnabled(key)) {
            parent.setOnClickListener(null);
            toggle.setChecked(DebugPanelPrefs.readOverride(key));
        } else parent.setOnClickListener(view -> toggleButton(toggle, view));
    }

    /**
     * With an empty key nothing is touched. Otherwise the third argument decides the row state:
     * true makes the parent unclickable, unfocusable and half transparent, false restores full
     * opacity and interaction.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static void setControlEnabled(View control, String key, boolean disabled) {
        // Disable button if requested.
        if(TextUtils.isEmpty(key))
            return;


        ViewGroup parent = (ViewGroup) control.getParent();

        if(disabled) {
            parent.setEnabled(false);
            parent.setClickable(false);
            parent.setFocusable(false);
            parent.setAlpha(0.5f);
        } else {
            parent.setEnabled(true);
            parent.setClickable(true);
            parent.setFocusable(true);
            parent.setAlpha(1.0f);
        }
    }

    /**
     * The event name is built from the key and the new state, for example
     * "Debug_screen_premium_switch_on". The value is then persisted, which may notify the
     * application of a change.
     */
    private void onToggleChanged(String key, CompoundButton buttonView, boolean isChecked) {
        BGNAnalytics.event(activity, "Debug_screen_" + key + "_switch_" + (isChecked ? "on" : "off")).send();
        DebugPanelPrefs.applyOverride(activity.getBGNApplication(), key, isChecked);
    }

    private static void applyTextColor(int i, View view) {
        if (view instanceof TextView)
            ((TextView) view).setTextColor(i);
    }

    /**
     * Must run on the main thread because it touches views. A null or empty message hides the
     * whole bar instead of showing blank text.
     */
    private void showMessage(String message) {
        CollectionUtils.checkMainThread();
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            ViewUtils.setVisible(messageContainer);
        } else {
            ViewUtils.setGone(messageContainer);
        }
    }

    @SuppressLint("RestrictedApi")
    public void onCreate() {
        // setupPanel calls onPreCreate and then onCreate in that order, for callers that do not
        // call them separately.
        if (!preCreateCalled)
            throw new IllegalStateException("onPreCreate must be called before onCreate in debug activity from BGNDebugPanelActivityHandler.");
        CollectionUtils.checkMainThread();
        activity.setLayoutResourceWithPadding(R.layout.debug_panel_activity, false, R.id.password_layout, R.id.content_layout);
        TypedValue typedValue = new TypedValue();

        // Falls back to opaque ARGB 250,250,250 when the theme has no background attribute. That
        // color has a luminance of about 0.95, so it counts as light and gets dark text.
        int colorBg = activity.getTheme()
                .resolveAttribute(android.R.attr.colorBackground, typedValue, true) ? typedValue.data : (255 << 24) | (250 << 16) | (250 << 8) | 250;

        // We will calculate whether the color us dark or light.
        boolean light = ColorUtils.calculateLuminance(colorBg) > 0.6;

        // Invert the same text color on the background.
        int sameTextColor = light ? (255 << 24) | (54 << 16) | (54 << 8) | 54 : (255 << 24) | (255 << 16) | (255 << 8) | 255;

        // Apply light status bar if needed.
        ViewUtils.setRootSystemUiFlag(activity.getWindow().getDecorView(), light);

        messageContainer = activity.findViewById(R.id.message_layout);
        messageView = activity.findViewById(R.id.message_text);

        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().hide();

        if (activity.getActionBar() != null)
            activity.getActionBar().hide();

        // Items must be registered through DebugPanelPrefs.registerPanelItem before this point,
        // because the list is read only once per onCreate.
        List<BaseDebugItem<?>> panelItems = DebugPanelPrefs.panelItems;

        if(panelItems.size() > 0) {
            ViewGroup itemsLayout = activity.findViewById(R.id.items_layout);
            SharedPreferences preferences = activity.getSharedPreferences("com.valsalor.analyticsmodule.debug_preferences", Context.MODE_PRIVATE);
            CollectionUtils.forEachSafe(panelItems, debugItem -> initPanelItem(itemsLayout, preferences, debugItem));
        }

        // Runs after the items are attached, so the views added by items also get the contrasting
        // color.
        ViewUtils.forEachViewRecursive(activity.getWindow().getDecorView(), view -> applyTextColor(sameTextColor, view));

        setupToggle(activity.findViewById(R.id.show_ads_switch), "show_ads");
        setupToggle(activity.findViewById(R.id.test_ads_switch), "test_ads");
        setupToggle(activity.findViewById(R.id.remote_config_switch), "remote_config");
        setupToggle(activity.findViewById(R.id.premium_switch), "premium");

        // Shows the app id first. The callback registered next reuses the same show/hide rule for
        // later messages.
        showMessage(activity.getBGNApplication().getAppId());

        activity.getBGNApplication().attachCallback(activity, this::showMessage);

        EditText passwordField = activity.findViewById(R.id.password_edit_text);
        View passwordContainer = activity.findViewById(R.id.password_layout);
        // An intent without the extra counts as true and keeps the password visible. Only an
        // explicit false, which the broadcast path sends, hides it.
        if(!DialogWindowHelper.of(activity.getIntent()).map(BGNDebugPanelActivityHandler::getShowPanelExtra).orElse(true)) {
            passwordContainer.setVisibility(View.GONE);
            BGNAnalytics.event(activity, "Debug_screen_password_hidden").send();
        }

        passwordField.addTextChangedListener(new TextWatcherAdapter() {
            // Keeps the unlock steps from repeating while the text still matches after further
            // edits.
            private boolean passwordEntered = false;

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                super.afterTextChanged(s);

                if (DebugPanelPrefs.password.equals(s.toString()) && !passwordEntered) {
                    // Disable the callback.
                    passwordEntered = true;
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Gather a weak reference of the result receiver.
                    WeakReference<ResultReceiver> weakReceiver = new WeakReference<>(new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // If the keyboard was already shown and the first hide request left it
                            // unchanged, a second hide is issued once the result arrives on the
                            // main looper.
                            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                                // Hide again if the keyboard stayed visible.
                                inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                            }
                        }
                    });
                    inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0, weakReceiver.get());
                    // Only the password overlay is faded out. The panel content beneath it is laid
                    // out already.
                    ViewUtils.fadeOut(passwordContainer);
                    BGNAnalytics.event(activity, "Debug_screen_password_entered").send();
                }
            }
        });
    }

    /**
     * Sets the panel up in one step, for activities that call it after their own onCreate.
     */
    public void setupPanel() {
        onPreCreate();
        onCreate();
    }

    /**
     * Marks the screen view for analytics and sets the flag that onCreate requires.
     */
    public void onPreCreate() {
        FocusEventTracker.track(activity, "Debug_screen_view");
        activity.addLifecycleCallbacks(new LifecycleListener<BaseActivity>() {
            @Override
            public void onDestroyed(@NonNull BaseActivity activity2) {
                // Intentionally left empty.
            }
        });
        preCreateCalled = true;
    }

    /**
     * The view argument is unused. Calling toggle fires the switch's change listener, so analytics
     * and persistence happen just as for a direct tap.
     */
    private static void toggleButton(CompoundButton toggle, View view) {
        toggle.toggle();
    }

    /**
     * Each item adds its own views to the given layout and reads or writes its values in the
     * panel's preferences file.
     */
    private static void initPanelItem(ViewGroup demonstrator, SharedPreferences prefs, BaseDebugItem<?> debugItem) {
        debugItem.attachTo(demonstrator, prefs);
    }

    /**
     * Defaults to true when the extra is missing.
     */
    private static Boolean getShowPanelExtra(@NonNull Intent intent) {
        return intent.getBooleanExtra(CollectionUtils.bytesToString(showPanelExtraKey), true);
    }
}
