// Stand-in for Launcher3 (the launcher host, not served): the all-apps drawer. It lists the drawer's
// apps under the app's search bar (layout search_container_all_apps) and hands the bar the apps and
// the list, as the launcher does.
package com.android.launcher3.allapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.launcher3.R;

public class AllAppsContainerView extends FrameLayout {
    private final AllAppsRecyclerView recyclerView;
    private final SearchUiManager searchUiManager;

    public AllAppsContainerView(Context context, AppsList apps) {
        super(context);
        recyclerView = new AllAppsRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new AllAppsGridAdapter(apps));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Inflated with this view as parent, so the bar has its layout params when it finishes inflating.
        searchUiManager = (SearchUiManager) LayoutInflater.from(context)
                .inflate(R.layout.search_container_all_apps, this, false);
        addView((android.view.View) searchUiManager);
        // As Launcher3 lays it out, the list starts at the middle of the bar (which the bar's container pushed below
        // the status bar), and the bar pads the list so that its first row starts below the bar.
        MarginLayoutParams bar = (MarginLayoutParams) ((android.view.View) searchUiManager).getLayoutParams();
        ((LayoutParams) recyclerView.getLayoutParams()).topMargin = bar.topMargin + bar.height / 2;
        searchUiManager.initialize(apps, recyclerView);
    }

    public SearchUiManager getSearchUiManager() {
        return searchUiManager;
    }

    public AllAppsRecyclerView getActiveRecyclerView() {
        return recyclerView;
    }
}
