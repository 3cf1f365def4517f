/*
 * Sets up a subscription widget's views from the current purchase state. A Builder fills in the
 * binder's optional views and settings. bind then reads the premium flag and the subscription
 * status, applies the title, label, alpha and visibility, and attaches the click handler. A click
 * checks that the host is alive, sends the optional analytics event, then opens subscription
 * management or VIPActivityMainProcess. Calling bind again after the state changes refreshes the
 * views.
 */
package com.syvano.purchases;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.LifecycleHost;
import com.valsalor.vip.VIPActivityMainProcess;

import mobi.bgn.launcher.R;

/**
 * How a subscription widget (PurchaseManager.createWidget) shows the user's plan: the plan's
 * title, an action label, a dimmed icon while not premium, rows hidden by plan, and a click that
 * opens the purchase screen, or the store's subscription page for a subscriber.
 */
public class SubscriptionViewBinder {
    private final LifecycleHost<?> host;
    private boolean showLabels;
    @Nullable
    private TextView labelView;
    /**
     * Defaults to 1, so without setAlpha a free user's view stays fully opaque.
     */
    private float freeAlpha = 1f;
    @Nullable
    private View alphaView;
    private boolean hideWhenFree;
    private boolean hideWhenPremium;
    @Nullable
    private View flagView;
    @Nullable
    private View clickView;
    @Nullable
    private String clickEvent;

    private SubscriptionViewBinder(LifecycleHost<?> host) {
        this.host = host;
    }

    /** The host opens the screens the click leads to. */
    public static Builder builder(LifecycleHost<?> host) {
        return new Builder(new SubscriptionViewBinder(host));
    }

    /** Shows the plan on the views; the title view gets the plan's title. */
    void bind(Context context, @Nullable TextView titleView) {
        // Read once per bind, and every view below is decided from this one value, so the views
        // cannot disagree within one bind.
        boolean premium = PurchaseManager.isPremiumUnlocked();
        if (titleView != null) {
            titleView.setText(PurchaseManager.getSubscriptionStatus().getTitle(context));
        }
        if (labelView != null) {
            labelView.setVisibility(showLabels ? View.VISIBLE : View.GONE);
            labelView.setText(premium ? R.string.subscription_label_manage : R.string.subscription_label_upgrade);
        }
        if (alphaView != null) {
            alphaView.setAlpha(premium ? 1f : freeAlpha);
        }
        if (flagView != null) {
            // Picks the hide flag for the current plan. For example, with hideWhenFree true and
            // hideWhenPremium false, the view is GONE for a free user and VISIBLE for a premium
            // one.
            flagView.setVisibility((premium ? hideWhenPremium : hideWhenFree) ? View.GONE : View.VISIBLE);
        }
        if (clickView != null) {
            // Each bind replaces the previous listener, so repeated binds never stack click
            // handlers.
            clickView.setOnClickListener(v -> onClick());
        }
    }

    private void onClick() {
        // A click that arrives after the host died does nothing, not even the analytics event.
        if (!host.isAlive()) {
            return;
        }
        Context context = host.asContext();
        if (clickEvent != null) {
            BGNAnalytics.event(context, clickEvent).send();
        }
        // The route depends on isSubscribed, while bind's label and alpha depend on
        // isPremiumUnlocked, so the label and the click target come from two different checks.
        if (PurchaseManager.isSubscribed()) {
            PurchaseManager.openManageSubscriptions(host, true);
        } else {
            context.startActivity(new Intent(context, VIPActivityMainProcess.class));
        }
    }

    /**
     * Writes straight into the single binder made by builder(). build returns that same object, so
     * setters called after build still change it.
     */
    public static final class Builder {
        private final SubscriptionViewBinder binder;

        private Builder(SubscriptionViewBinder binder) {
            this.binder = binder;
        }

        /** Whether the label view shows the action label (upgrade, or manage the subscription). */
        public Builder setLabels(boolean showLabels, @Nullable TextView labelView) {
            binder.showLabels = showLabels;
            binder.labelView = labelView;
            return this;
        }

        /** The view's alpha while the user is not premium. */
        public Builder setAlpha(float freeAlpha, @Nullable View view) {
            binder.freeAlpha = freeAlpha;
            binder.alphaView = view;
            return this;
        }

        /** Hides the view for a free or for a premium user. */
        public Builder setFlags(boolean hideWhenFree, boolean hideWhenPremium, @Nullable View view) {
            binder.hideWhenFree = hideWhenFree;
            binder.hideWhenPremium = hideWhenPremium;
            binder.flagView = view;
            return this;
        }

        /** The view whose click opens the purchase screen, and the event the click sends. */
        public Builder setClickEvent(@Nullable View view, String event) {
            binder.clickView = view;
            binder.clickEvent = event;
            return this;
        }

        public SubscriptionViewBinder build() {
            return binder;
        }
    }
}
