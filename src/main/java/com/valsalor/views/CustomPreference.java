/*
 * A plain preference whose title and summary may wrap over several lines, and which allows
 * dividers on both sides of its row.
 */
package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class CustomPreference extends Preference {

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ((TextView) holder.findViewById(android.R.id.title)).setSingleLine(false);
        ((TextView) holder.findViewById(android.R.id.summary)).setSingleLine(false);
        // PreferenceFragmentCompat's divider decoration draws a line between two rows only when
        // the upper row allows one below and the lower row allows one above.
        holder.setDividerAllowedBelow(true);
        holder.setDividerAllowedAbove(true);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }

}
