/*
 * Wraps a preference adapter so that, while a native ad view is set, the ad fills an extra row at
 * position 0 and every preference moves down one position. Item count, view type, item lookup and
 * binding all shift by one in that case. View type 10 makes onCreateViewHolder wrap the ad view
 * itself. The last bound BGNBasePreferenceView is remembered so it can be flagged when recycled
 * and cleaned up on detach.
 */
package com.valsalor.views;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.core.BGNBasePreferenceView;

import app.util2.CollectionUtils;

@SuppressLint("RestrictedApi")
public class PreferenceWrapperAdapter extends PreferenceGroupAdapter {
    private ViewGroup nativeAdView;

    private BGNBasePreferenceView lastBoundView;

    public PreferenceWrapperAdapter(PreferenceGroup preferenceGroup, @Nullable ViewGroup nativeAdView) {
        super(preferenceGroup);
        this.nativeAdView = nativeAdView;
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder, int position) {
        // Recorded before the position check, so the ad row's view is kept here too when it is of
        // this type.
        if (holder.itemView instanceof BGNBasePreferenceView)
            lastBoundView = (BGNBasePreferenceView) holder.itemView;

        if (nativeAdView != null) {
            // Position 0 is the ad row, which is already populated, so nothing is bound for it.
            if (position <= 0) return;
            super.onBindViewHolder(holder, position - 1);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public PreferenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 10) {
            // The single ad view instance is reused as the row's item view. An Android view can
            // have only one parent, which is why onDetachedFromRecyclerView removes it from its
            // parent.
            return PreferenceViewHolder.createInstanceForTests(nativeAdView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // A null ad view, or one with no parent, throws here; the error is logged and detaching
        // carries on.
        try {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        } catch (Throwable t) {
            Log.e("PreferenceWrapper", "Error while removing native ad view.", CollectionUtils.toException(t));
        }
        // Clean up the last bound preference view as well.
        CollectionUtils.runIfNonNull(lastBoundView, BGNBasePreferenceView::cleanup);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(@NonNull PreferenceViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.itemView == lastBoundView)
            lastBoundView.setRecycled(true);
    }

    public void setNativeAdView(ViewGroup nativeAdView) {
        this.nativeAdView = nativeAdView;
        // A full refresh is needed because adding or removing the ad row shifts every position.
        notifyDataSetChanged();
    }

    @Override
    public Preference getItem(int position) {
        if (nativeAdView != null) {
            if (position == 0)
                return new EmptyPreference(nativeAdView.getContext());
            // Positions past the end are clamped to the last preference. With 5 preferences and an
            // ad, position 6 reads index min(4, 5) = 4.
            return super.getItem(Math.min(super.getItemCount() - 1, position - 1));
        }
        return super.getItem(position);
    }

    @Override
    public int getItemCount() {
        if (nativeAdView != null)
            return super.getItemCount() + 1;
        return super.getItemCount();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int getItemViewType(int position) {
        if (nativeAdView != null) {
            if (position == 0)
                return 10;
            return super.getItemViewType(position - 1);
        }
        return super.getItemViewType(position);
    }
}
