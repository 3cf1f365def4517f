/*
 * Shows one slide of a promotional slider and binds its image, icon, description and rating from a
 * SlideAdInfo. A view event is reported on the first resume that has all its inputs, and a tap
 * records the source and click through GameListAdapter before opening the cross-promotion. The
 * owner configures it through chained setters before showing it. After recreation, the ad info and
 * page index come back from saved state, and the adapter is found by walking up the view tree to a
 * RecyclerView.
 */
package com.valsalor.gamelibrary;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import gamedata.AdCallback;
import gamedata.AdPlacement;
import gamedata.AdSource;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseFragment2;
import com.valsalor.gamelibrary.ads.SlideAdInfo;

import mobi.bgn.launcher.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SlideableAdsFragment extends BaseFragment2 {

    private SlideAdInfo adInfo;

    private GameListAdapter adapter;
    private int pageIndex;

    // Whether the view analytics were already sent.
    private boolean analyticsSent = false;

    private void bindViews(View root)
    {
        ImageView iv = root.findViewById(R.id.slideableImageView);
        ImageView icon = root.findViewById(R.id.slideableIcon);
        TextView description = root.findViewById(R.id.slideableAdTextView);
        TextView ratingText = root.findViewById(R.id.slideableAdRatingTextView);

        // Needs adInfo to be set, either through setAdInfo or from restored state.
        iv.setImageResource(adInfo.getImageResId());
        icon.setImageResource(adInfo.getIconResId());
        description.setText(adInfo.getDescription());
        ratingText.setText(adInfo.getRatingText());

        root.setOnClickListener(this::onAdClicked);
    }

    private void onAdClicked(View v) {
        // A tap does nothing if the title is empty or no adapter is known. The title is used as
        // the package name in the "package_name" callback.
        if(!adInfo.getTitle().isEmpty() && adapter != null) {
            // The source name depends on the highlighted flag and is stored for this title before
            // the click is tracked.
            GameListAdapter.putPackageSource(
                    adInfo.getTitle(),
                    AdSource.SLIDER.getSourceName(adInfo.isHighlighted())
            );

            GameListAdapter.trackDirectAdClick(v.getContext(),  AdPlacement.SLIDER_CLICK, adInfo.getTitle(), adInfo.isHighlighted());

            adapter.loadAds(AdPlacement.SLIDER_CLICK, true, new AdCallback("package_name", adInfo.getTitle()));
            BGNAnalytics.openCrossPromotionDefault(v.getContext(), adInfo.getTitle(), AdSource.SLIDER.getSourceName(adInfo.isHighlighted()));
        }
    }

    private void restoreState(@Nullable Bundle state) {
        if(state != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            adInfo = state.getParcelable("com.valsalor.gamebooster3.DATA");
            pageIndex = state.getInt("com.valsalor.gamebooster3.PAGE_INDEX");

            // The adapter cannot go into the Bundle, so after recreation it is looked up from the
            // view tree unless one was already set.
            if(adapter == null)
                adapter = findAdapter(getView());
        }
    }

    private GameListAdapter findAdapter(@Nullable View root) {
        // Recursion stops at the first RecyclerView found, starting with root itself. It returns
        // that view's adapter only if it is a GameListAdapter, otherwise null, and it also returns
        // null when no ancestor is a RecyclerView.
        if(root instanceof RecyclerView)
        {
            Log.i("SlideableAdsFragment", "RecyclerView is found.");
            RecyclerView recyclerView = (RecyclerView) root;
            if(recyclerView.getAdapter() instanceof GameListAdapter)
            {
                Log.i("SlideableAdsFragment", "Required adapter found, returning.");
                return (GameListAdapter) recyclerView.getAdapter();
            }
            else
            {
                Log.i("SlideableAdsFragment", "Required adapter not found, returning.");
                return null;
            }
        }
        else if(root != null && root.getParent() instanceof View) {
            return findAdapter((View) root.getParent());
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the adapter, info or activity is missing, the flag stays false and a later resume
        // tries again.
        if(!analyticsSent && adapter != null && adInfo != null && getActivity() != null) {
            adapter.loadAds(AdPlacement.SLIDER_VIEW, false, new AdCallback("page_view", pageIndex));
            GameListAdapter.trackListClick(getActivity(), AdPlacement.SLIDER_VIEW, adInfo.getTitle(), adInfo.isHighlighted());
            analyticsSent = true;
        }

        // On every resume, a parent that implements ViewClickListener is told about this view.
        if(getView() != null && getView().getParent() instanceof ViewClickListener) {
            ((ViewClickListener) getView().getParent()).onViewClick(getView());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("com.valsalor.gamebooster3.DATA", adInfo);
        outState.putInt("com.valsalor.gamebooster3.PAGE_INDEX", pageIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        restoreState(savedInstanceState);
        bindViews(view);
    }

    /**
     * Each setter returns this so the owner can chain them.
     */
    public SlideableAdsFragment setAdapter(GameListAdapter adapter) {
        this.adapter = adapter;

        return this;
    }

    public SlideableAdsFragment setAdInfo(SlideAdInfo adInfo) {
        this.adInfo = adInfo;

        return this;
    }

    public SlideableAdsFragment setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;

        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_slideable_views_image, container, false);
    }
}
