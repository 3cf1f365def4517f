// Stand-in for Launcher3 (the launcher host, not served): the list of the all-apps drawer.
package com.android.launcher3.allapps;

import android.content.Context;
import android.util.AttributeSet;

import com.android.launcher3.BaseRecyclerView;

public class AllAppsRecyclerView extends BaseRecyclerView {

    public AllAppsRecyclerView(Context context) {
        this(context, null);
    }

    public AllAppsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the list from its top after the search results changed. */
    public void onSearchResultsChanged() {
        scrollToPosition(0);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }
}
