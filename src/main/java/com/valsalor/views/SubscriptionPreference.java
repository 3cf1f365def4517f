/*
 * Exposes the views of its bound row (title, summaries, icon, item view) to callers. It keeps
 * unattached fallback TextView and ImageView instances so the text getters return a view even
 * before any row is bound. Binding stores the holder, may run a caller-supplied action when the
 * row's BGNBasePreferenceView reports itself inactive, and then notifies that view.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.syvano.core.BGNBasePreferenceView;

import mobi.bgn.launcher.R;

import app.util2.CollectionUtils;

public class SubscriptionPreference extends Preference {

    /**
     * Created in each constructor and not added to any layout by this class, so writes to them
     * before binding are not displayed.
     */
    private final TextView fallbackTitleView;
    private final AppCompatImageView fallbackIconView;

    /**
     * Holds the holder from the most recent bind; it is null until the first bind.
     */
    private PreferenceViewHolder viewHolder;

    private boolean attached = false;

    private ActionCallback pendingAction;

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        fallbackTitleView = new TextView(context);
        fallbackIconView = new AppCompatImageView(context);
    }

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fallbackTitleView = new TextView(context);
        fallbackIconView = new AppCompatImageView(context);
    }

    public SubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        fallbackTitleView = new TextView(context);
        fallbackIconView = new AppCompatImageView(context);
    }

    public SubscriptionPreference(Context context) {
        super(context);
        fallbackTitleView = new TextView(context);
        fallbackIconView = new AppCompatImageView(context);
    }

    @Nullable
    private static ImageView findIconView(PreferenceViewHolder viewHolder) {
        return (ImageView) viewHolder.findViewById(android.R.id.icon);
    }

    @Nullable
    private TextView findTextView(@IdRes int textViewId) {
        // Before the first bind, every id (title, summary or secondary summary) resolves to the
        // same fallback TextView. After binding, an id missing from the row's layout yields null.
        return viewHolder == null ? fallbackTitleView : (TextView) viewHolder.findViewById(textViewId);
    }

    @Nullable
    public ImageView getIconView() {
        return CollectionUtils.mapIfNonNull(viewHolder, fallbackIconView, SubscriptionPreference::findIconView);
    }

    @Nullable
    public TextView getSecondarySummaryView() {
        return findTextView(R.id.summary2);
    }

    @Nullable
    public BGNBasePreferenceView getItemView() {
        // Throws ClassCastException if the bound row's itemView is not a BGNBasePreferenceView.
        return viewHolder != null ? (BGNBasePreferenceView) viewHolder.itemView : null;
    }

    @Nullable
    public TextView getSummaryView() {
        return findTextView(android.R.id.summary);
    }

    @Nullable
    public TextView getTitleView() {
        return findTextView(android.R.id.title);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        attached = true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.viewHolder = holder;
        // The cast requires every layout bound to this preference to have a BGNBasePreferenceView
        // root.
        final BGNBasePreferenceView pvi = (BGNBasePreferenceView) holder.itemView;
        // The pending action is kept, not cleared, so it is offered again on every bind while the
        // view reports inactive.
        if (!pvi.isActive())
            CollectionUtils.runIfNonNull(pendingAction, ActionCallback::perform);
        pvi.onBindViewHolder();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        attached = false;
    }

    public void setPendingAction(ActionCallback pendingAction) {
        this.pendingAction = pendingAction;
    }

    public interface ActionCallback {
        void perform();
    }

}
