package com.valsalor.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyPreference extends Preference {
    /**
     * Constructor to inflate a Preference from XML.
     *
     * @param context  The Context this is associated with.
     * @param attrs    The attributes of the XML tag that is inflating the preference.
     * @param defStyle The default style to apply to this preference. If 0, no style
     *                 will be applied (beyond what is included in the theme).
     */
    public EmptyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EmptyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Zero-size params make the row take no space in the list. super is never called, so
        // nothing else is bound.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        holder.setDividerAllowedBelow(true);
        holder.setDividerAllowedAbove(true);
    }
}
