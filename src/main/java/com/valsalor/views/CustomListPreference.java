/*
 * A list preference that filters value changes. After the first value, a new value is stored only
 * if it differs from the last one and the click listener, when set, does not return true.
 * isInternalChange reports true while setValue runs. Each stored change raises a flag that
 * consumePendingValueChange reads and clears.
 */
package com.valsalor.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import app.leftscreen.InternalChangeAware;

public class CustomListPreference extends ListPreference implements InternalChangeAware {

    private boolean settingValue = false;
    private boolean pendingValueChange = false;
    /**
     * Null until the first setValue. That first value is stored unconditionally and does not raise
     * the pending flag.
     */
    private String lastValue;
    private OnPreferenceClickListener clickListener;

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns true at most once per batch of stored changes: several changes before a call
     * collapse into a single true.
     */
    public boolean consumePendingValueChange(){
        boolean tmp = pendingValueChange;
        pendingValueChange = false;
        return tmp;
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
    public void setValue(String value) {
        settingValue = true;
        if(lastValue == null){
            lastValue = value;
            super.setValue(value);
        } else if(!TextUtils.equals(lastValue, value)
                && (getOnPreferenceClickListener() == null
                || !getOnPreferenceClickListener().onPreferenceClick(this))){
            // A listener returning true vetoes the change, and the value, lastValue and the flag
            // all stay as they were. Equal values are ignored, including two nulls, since
            // TextUtils.equals treats them as equal.
            pendingValueChange = true;
            lastValue = value;
            super.setValue(value);
        }
        settingValue = false;
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    public boolean isInternalChange() {
        return settingValue;
    }

    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        // The listener lives in this field, and the super setter is never called, so Preference's
        // own listener slot stays empty.
        return clickListener;
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
