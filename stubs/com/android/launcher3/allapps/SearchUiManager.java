// Stand-in for Launcher3 (the launcher host, not served): what the drawer asks of its search bar.
package com.android.launcher3.allapps;

import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.dynamicanimation.animation.SpringAnimation;

public interface SearchUiManager {

    void initialize(AppsList apps, AllAppsRecyclerView recyclerView);

    void addOnScrollRangeChangeListener(OnScrollRangeChangeListener listener);

    void startSearch();

    void refreshSearchResult();

    void reset();

    void preDispatchKeyEvent(KeyEvent keyEvent);

    @NonNull
    SpringAnimation getSpringForFling();

    interface OnScrollRangeChangeListener {
        void onScrollRangeChanged(int scrollRange);
    }
}
