/*
 * A switch preference whose click listener can veto a toggle: onClick asks the listener first and
 * toggles through super.onClick only when there is no listener or it returns false.
 * isInternalChange is true for the length of that call, so change handling can tell toggles made
 * by this click apart from other changes. Its rows wrap title and summary and allow dividers on
 * both sides.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import app.leftscreen.InternalChangeAware;

public class CustomSwitchPreference extends SwitchPreference implements InternalChangeAware {
    private boolean clickInProgress = false;
    private OnPreferenceClickListener clickListener;

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((TextView) holder.findViewById(android.R.id.title)).setSingleLine(false);
        ((TextView) holder.findViewById(android.R.id.summary)).setSingleLine(false);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    @Override
    protected void onClick() {
        // Set before the listener runs, so checks made from the listener or from the resulting
        // toggle both see true.
        clickInProgress = true;
        // A listener returning true consumes the click and the switch keeps its state.
        if(getOnPreferenceClickListener() == null
                || !getOnPreferenceClickListener().onPreferenceClick(this))
            super.onClick();
        clickInProgress = false;
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context) {
        super(context);
    }

    @Override
    public boolean isInternalChange() {
        return clickInProgress;
    }

    /**
     * Kept here, not in Preference, so performClick does not run the listener again after onClick.
     */
    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        return clickListener;
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
