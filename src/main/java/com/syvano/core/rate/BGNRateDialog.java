/*
 * Shows a rate-the-app dialog fragment: an intro Lottie animation that hands off to a looping one,
 * a title, and yes/no buttons whose colors come from optional overrides or a light or dark
 * background. onCreateView restores saved settings and picks a themed inflater. onViewCreated then
 * runs bindViews (view lookups, colors, title) before setupListeners wires the clicks. Yes, no, a
 * background tap and cancel each go through dismissWith, which runs that path's action, reports
 * onDismiss to the optional RateListener and dismisses. When the host activity handles orientation
 * changes itself, the fragment detaches and reattaches to rebuild its view.
 */
package com.syvano.core.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.core.BaseDialogFragment;
import com.syvano.core.R;
import com.google.android.material.button.MaterialButton;

import app.listener.RateListener;

import app.util2.BuildFlags;
import app.util2.DialogWindowHelper;
import app.util2.ViewUtils;

import com.valsalor.toast.ToastHelper;

public class BGNRateDialog extends BaseDialogFragment {
    private View rootView;
    private LottieAnimationView introAnimation;
    private LottieAnimationView loopAnimation;
    private MaterialButton yesButton;
    private MaterialButton noButton;
    /**
     * Set once the dialog is cancelled; after that dismissWith returns at once, so no second
     * callback round can happen.
     */
    private boolean cancelled = false;
    private boolean firstAnimationEnded = false;
    /**
     * When true and a listener is set, the yes path reports onRateHandled and leaves opening the
     * store to the host.
     */
    private boolean overrideButtonClicks = false;
    /**
     * True only if the host activity's manifest entry declares orientation in configChanges, so
     * rotation does not recreate the activity.
     */
    private boolean handlesConfigChanges = false;

    /**
     * Color.TRANSPARENT marks each color field as unset, so a transparent override cannot be
     * requested.
     */
    @ColorInt
    private int buttonColor = Color.TRANSPARENT;
    @ColorInt
    private int buttonTextColor = Color.TRANSPARENT;
    @ColorInt
    private int noButtonColor = Color.TRANSPARENT;
    @ColorInt
    private int noButtonTextColor = Color.TRANSPARENT;
    @ColorInt
    private int backgroundColor = Color.TRANSPARENT;

    /**
     * Starts undefined, so the first real orientation reported always counts as a change.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    private int reserved = 0;
    private int customLayoutResource = 0;
    private String customTitle = "";
    private boolean darkTheme = false;

    private static final double LUM_R = 0.2126;
    private static final double LUM_G = 0.7152;
    private static final double LUM_B = 0.0722;

    private @Nullable RateListener listener;

    /**
     * Weighted sum of the 0–255 channels, so the result stays in 0..255; e.g. the dark grey
     * 0xFF424242 has 66 in each channel and gives about 66, below the 160 cut-off used in
     * bindViews.
     */
    private int colorLuminance(@ColorInt int color) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        return (int) (LUM_R * r + LUM_G * g + LUM_B * b);
    }

    private void setupListeners() {
        // Tapping anywhere on the root dismisses, with onBackgroundClicked reported before
        // onDismiss.
        rootView.setOnClickListener(new View.OnClickListener() {
            private void notifyBackgroundClicked() {
                if (listener != null) listener.onBackgroundClicked();
            }

            @Override
            public void onClick(View v) {
                dismissWith(this::notifyBackgroundClicked);
            }
        });

        introAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Checking attached to activity.
                if (isAdded()) {
                    ViewUtils.setVisible(loopAnimation);
                    ViewUtils.setGone(introAnimation);
                    if (introAnimation != null)
                        introAnimation.setAnimation(R.raw.a);
                    if (loopAnimation != null)
                        loopAnimation.playAnimation();
                    // Saved and restored across instance state, though only this line sets it.
                    firstAnimationEnded = true;
                }
            }
        });

        yesButton.setOnClickListener(this::onYesClick);
        noButton.setOnClickListener(this::onNoClick);
    }

    private void bindViews(@NonNull View v) {
        // Save reference to the root.
        rootView = v;

        // The OR means dark mode, once set, stays on even if the resource later reads true.
        darkTheme |= !v.getContext().getResources().getBoolean(R.bool.a);

        // Get root background drawable.
        final Drawable backgroundDrawable = ContextCompat.getDrawable(v.getContext(), R.drawable.a);
        boolean needsCustomTint = false;
        // Precedence: an explicit background color wins, then dark theme uses the grey, else white
        // is recorded without tinting. If the drawable is null, backgroundColor keeps its value,
        // so an unset one stays transparent (channels 0) and the no button's text later turns
        // white.
        if (backgroundDrawable != null) {
            if (backgroundColor != Color.TRANSPARENT) {
                needsCustomTint = true;
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
            } else if (darkTheme) {
                needsCustomTint = true;
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(0xFF424242, PorterDuff.Mode.SRC_IN));
                backgroundColor = 0xFF424242;
            } else
                backgroundColor = Color.WHITE;

            // Needs the root to be a ViewGroup with a first child; a custom layout must keep that
            // shape.
            if (needsCustomTint)
                ((ViewGroup) v).getChildAt(0).setBackground(backgroundDrawable);
        }

        // A custom layout must hold these same ids, or the buttons are null and the calls below
        // fail.
        introAnimation = v.findViewById(R.id.n);
        loopAnimation = v.findViewById(R.id.m);
        yesButton = v.findViewById(R.id.o);
        noButton = v.findViewById(R.id.p);
        float buttonElevation = 0f;

        // A custom title wins; otherwise the app label is formatted into a string resource, and if
        // the label cannot be loaded the layout's own text stays.
        if (!TextUtils.isEmpty(customTitle)) {
            TextView title = v.findViewById(R.id.l);
            title.setText(customTitle);
            if (darkTheme)
                title.setTextColor(Color.WHITE);
        } else {

            // Set the app name.
            String appName = null;
            try {
                appName = v.getContext().getApplicationInfo().loadLabel(v.getContext().getPackageManager()).toString();
            } catch (Exception ignored) {
            }

            if (!TextUtils.isEmpty(appName)) {
                TextView text = v.findViewById(R.id.l);
                text.setText(getString(R.string.a, appName));
                if (darkTheme)
                    text.setTextColor(Color.WHITE);
            }
        }

        // Elevation is read only where the platform supports it; the no button copies it when it
        // gets its own fill.
        if (BuildFlags.lollipopOrAbove)
            buttonElevation = yesButton.getElevation();

        if (buttonColor != Color.TRANSPARENT) {
            yesButton.setBackgroundColor(buttonColor);
        }
        if (buttonTextColor != Color.TRANSPARENT) {
            yesButton.setTextColor(buttonTextColor);
            for (Drawable d : yesButton.getCompoundDrawables())
                if (d != null) d.setColorFilter(buttonTextColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (noButtonColor != Color.TRANSPARENT) {
            noButton.setBackgroundColor(noButtonColor);
            if (BuildFlags.lollipopOrAbove)
                noButton.setElevation(buttonElevation);
        } else {
            // With no color of its own the no button takes the resolved background color and loses
            // elevation, so it sits flat on the dialog.
            noButton.setBackgroundColor(backgroundColor);
            if (BuildFlags.lollipopOrAbove)
                noButton.setElevation(0f);
        }
        // Without an override the text contrasts with the background: luminance under 160 gives
        // white, e.g. white (255) gives black.
        int localTextColor = noButtonTextColor != Color.TRANSPARENT ? noButtonTextColor
                : (colorLuminance(backgroundColor) < 160 ? Color.WHITE : Color.BLACK);
        noButton.setTextColor(localTextColor);
        for (Drawable d : noButton.getCompoundDrawables())
            if (d != null) {
                d.setColorFilter(localTextColor, PorterDuff.Mode.SRC_ATOP);
            }
        // Translucent white ripples on dark backgrounds, translucent black on light ones.
        ColorStateList rippleColor = darkTheme ? ColorStateList.valueOf(0x40FFFFFF) : ColorStateList.valueOf(0x20_000000);
        yesButton.setRippleColor(rippleColor);
        noButton.setRippleColor(rippleColor);
    }

    /**
     * Runs inside dismissWith before dismiss(), so isAdded() is still true here when the user
     * clicked.
     */
    private void openStore(@NonNull View v) {
        // Checking attached to activity.
        if (!isAdded() || v.getContext() == null)
            return;

        // onRateClicked fires on every yes click, before deciding who opens the store.
        if (listener != null)
            listener.onRateClicked();
        if (overrideButtonClicks && listener != null) {
            listener.onRateHandled();
            return;
        }

        // First tries the store app's URI; if no activity handles it, the web page is tried, and
        // if that fails too a toast is shown and onStoreOpenFailed is reported.
        final Uri uri = Uri.parse("market://details?id=" + v.getContext().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // A new task lets the store open outside this app's back stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(goToMarket);
            if (listener != null)
                listener.onRateHandled();
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + v.getContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (listener != null)
                    listener.onRateHandled();
            } catch (ActivityNotFoundException ex) {
                ToastHelper.makeText(v.getContext(), "No default browser found in your phone.", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onStoreOpenFailed();
                }
            }
        }
    }

    private void onLaterClick(@NonNull View v) {
        // Checking attached to activity.
        if (!isAdded() || v.getContext() == null)
            return;

        if (listener != null)
            listener.onLaterClicked();
    }

    private void onCancelInternal(DialogInterface dialog) {
        if (listener != null)
            listener.onCancelled();

        super.onCancel(dialog);
    }

    /**
     * Bails out when the fragment is detached, views are not yet bound (introAnimation still
     * null), or a cancel already ran. Order is the path's action, then onDismiss, then dismiss().
     */
    private void dismissWith(@Nullable Runnable action) {
        if (!isAdded() || introAnimation == null || cancelled) return;
        if (action != null)
            action.run();
        if (listener != null)
            listener.onDismiss();
        dismiss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Any lookup failure is swallowed, leaving handlesConfigChanges false so rotation
            // triggers no manual rebuild.
            ActivityInfo info = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), 0);
            handlesConfigChanges = (info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The cancel callbacks run through dismissWith first; the flag is set afterwards, so that
        // one call still passes the guard.
        dismissWith(() -> onCancelInternal(dialog));
        cancelled = true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only reacts when the activity keeps itself across rotation and the orientation really
        // changed; otherwise the normal recreation rebuilds the view.
        if (handlesConfigChanges && newConfig.orientation != lastOrientation && isAdded()) {
            lastOrientation = newConfig.orientation;
            // Force fragment re-creation.
            getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public @Nullable Animation onCreateAnimation(int transit,
                                                 boolean enter,
                                                 int nextAnim) {

        // An animation given by the transaction wins; otherwise fixed enter and exit animations
        // are used.
        if (nextAnim != 0)
            return AnimationUtils.loadAnimation(getContext(), nextAnim);
        else
            return enter ? AnimationUtils.loadAnimation(getContext(), R.anim.a) : AnimationUtils.loadAnimation(getContext(), R.anim.b);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Keys must match onSaveInstanceState; darkTheme falls back to its current value rather
        // than false.
        if (savedInstanceState != null) {
            firstAnimationEnded = savedInstanceState.getBoolean("firstAnimationEnded", false);
            buttonColor = savedInstanceState.getInt("buttonColor", 0);
            buttonTextColor = savedInstanceState.getInt("buttonTextColor", 0);
            noButtonColor = savedInstanceState.getInt("noButtonColor", 0);
            noButtonTextColor = savedInstanceState.getInt("noButtonTextColor", 0);
            backgroundColor = savedInstanceState.getInt("backgroundColor", 0);
            darkTheme = savedInstanceState.getBoolean("darkTheme", darkTheme);
            overrideButtonClicks = savedInstanceState.getBoolean("overrideButtonClicks", false);
            customLayoutResource = savedInstanceState.getInt("customLayoutResource", 0);
            customTitle = savedInstanceState.getString("customTitle", "");
        }

        final Resources.Theme theme = inflater.getContext().getTheme();
        // If the current theme already defines the attribute, views inflate as is; otherwise the
        // inflater is cloned into a context wrapped with the given style.
        if (theme.resolveAttribute(R.attr.a, new TypedValue(), true)) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        Context appContext = new ContextThemeWrapper(inflater.getContext(), R.style.a);
        return super.onCreateView(inflater.cloneInContext(appContext), container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The listener is dropped with the fragment; a rebuild of the view alone keeps it.
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The listener is not saved, so after the fragment is recreated setListener must be called
        // again.
        super.onSaveInstanceState(outState);
        outState.putInt("buttonColor", buttonColor);
        outState.putInt("buttonTextColor", buttonTextColor);
        outState.putInt("noButtonColor", noButtonColor);
        outState.putInt("noButtonTextColor", noButtonTextColor);
        outState.putInt("backgroundColor", backgroundColor);
        outState.putInt("customLayoutResource", customLayoutResource);
        outState.putBoolean("firstAnimationEnded", firstAnimationEnded);
        outState.putBoolean("darkTheme", darkTheme);
        outState.putBoolean("overrideButtonClicks", overrideButtonClicks);
        outState.putString("customTitle", customTitle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first: setupListeners uses the view fields it assigns.
        bindViews(view);
        setupListeners();
        if (BuildFlags.lollipopOrAbove) {
            // Only a Lollipop-or-later dialog that has a window gets the flag letting it draw
            // system bar backgrounds.
            DialogWindowHelper
                    .ofNullable(getDialog())
                    .map(Dialog::getWindow)
                    .ifPresent(BGNRateDialog::applyWindowFlags);
        }
    }

    @Override
    protected int getLayoutId(Context context) {
        // Zero means no custom layout, so the default one is used.
        return customLayoutResource != 0 ? customLayoutResource : R.layout.f;
    }

    private void onYesClick(View v) {
        dismissWith(() -> openStore(v));
    }

    private void onNoClick(View v) {
        // The no path reports onLaterClicked, then onDismiss, then dismisses.
        if (isAdded())
            dismissWith(() -> onLaterClick(v));

    }

    private static void applyWindowFlags(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * Returns this so calls can be chained when building the dialog.
     */
    public BGNRateDialog setListener(RateListener listener) {
        this.listener = listener;
        return this;
    }
}
