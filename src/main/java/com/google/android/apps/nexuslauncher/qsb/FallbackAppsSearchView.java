/*
 * A text field that takes over the drawer bar while a search is open. Queries run through a
 * SearchController with an app search algorithm, and onSearchResult filters the shared AppsList
 * and refreshes the list. setup must run before anything else, since the other methods read the
 * fields it fills. Gaining or losing focus animates the back button container's end margin and the
 * game-folder icon's scale over 300 ms. Mic taps are routed back to the owning bar.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.ExtendedEditText;
import com.android.launcher3.FeatureFlags;
import com.android.launcher3.LauncherActivity;
import com.android.launcher3.allapps.AllAppsGridAdapter;
import com.android.launcher3.allapps.AllAppsRecyclerView;
import com.android.launcher3.allapps.AppsList;
import com.android.launcher3.allapps.search.SearchController;
import com.valsalor.views.VisibilityUtils;

import java.util.ArrayList;

import appsearch.AppSearchAlgorithm;
import mobi.bgn.launcher.R;

public class FallbackAppsSearchView extends ExtendedEditText implements SearchController.Callback,
        View.OnClickListener {

    private AllAppsQsbLayout qsbLayout;

    private AppsList allApps;

    public FallbackAppsSearchView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    /**
     * Initialized in setup, with this view passed both as the second and the fourth argument.
     */
    private SearchController searchController = new SearchController();

    private AllAppsRecyclerView recyclerView;

    private AllAppsGridAdapter gridAdapter;

    public FallbackAppsSearchView(Context paramContext, AttributeSet paramAttributeSet,
                                  int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    private AllAppsQsbLayoutContainer containerLayout;

    @Override
    public void onSearchResult(String paramString, ArrayList paramArrayList) {
        // Ignored for a null list or once this view is detached, so late results don't change the
        // list. Otherwise the filter is applied, the shadow and list are refreshed, and the query
        // is handed to the adapter.
        if (paramArrayList != null && this.getParent() != null) {
            this.allApps.setOrderedFilter(paramArrayList);
            resetSearch();
            this.gridAdapter.setLastSearchQuery(paramString);
        }
    }

    @Override
    public void clearSearchResult() {
        // The parent check comes first, so a detached view leaves the filter in place. The refresh
        // runs only when clearing the filter reports a change.
        if (this.getParent() != null && this.allApps.setOrderedFilter(null))
            resetSearch();
    }

    public void setup(AllAppsQsbLayout paramAllAppsQsbLayout,
                  AllAppsQsbLayoutContainer paramAllAppsQsbLayoutContainer,
                  AppsList paramAppsList,
                  AllAppsRecyclerView paramAllAppsRecyclerView) {
        this.qsbLayout = paramAllAppsQsbLayout;
        this.allApps = paramAppsList;
        this.recyclerView = paramAllAppsRecyclerView;
        // The recycler's adapter must be an AllAppsGridAdapter, or this cast fails.
        this.gridAdapter = (AllAppsGridAdapter) paramAllAppsRecyclerView.getAdapter();
        this.searchController.initialize(new AppSearchAlgorithm(
                this.getContext()), this, LauncherActivity.getLauncher(getContext()), this);

        // Mic taps reach onClick here, which forwards them to the bar. The bar skips opening a
        // search for the mic id.
        this.qsbLayout.findViewById(R.id.mic_icon).setOnClickListener(this);

        containerLayout = paramAllAppsQsbLayoutContainer;
    }

    public void refreshSearchResult() {
        this.searchController.refreshSearchResult();
    }

    /**
     * Installed on the back button only once the show animation ends; does nothing without a back
     * handler.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backHandler != null) backHandler.handleBack();
        }
    };

    @Override
    protected void onFocusChanged(boolean paramBoolean, int paramInt,
                                  Rect paramRect) {
        super.onFocusChanged(paramBoolean, paramInt, paramRect);
        animateSearchBar(paramBoolean);
    }

    private float dpToPx(float in) {
        return FeatureFlags.pxFromDp(in, getResources().getDisplayMetrics());
    }

    private void animateSearchBar(boolean show) {
        // A vertical bar layout takes the wider margin below.
        final boolean isSplitScreen = LauncherActivity.getLauncher(getContext()).getDeviceProfile().isVerticalBarLayout();

        //noinspection ConstantConditions
        final boolean isLDAEnabled = false;

        final View micIcon = this.qsbLayout.findViewById(R.id.mic_icon);

        final ViewGroup backButtonContainer = containerLayout.findViewById(R.id
                .search_container_back_button_container);

        final View backButton = backButtonContainer.getChildAt(0);

        final View gameFolderLayout = containerLayout.findViewById(R.id
                .search_container_game_folder_layout);

        final View luckyBoxIcon = containerLayout.findViewById(R.id
                .lucky_box_icon);

        // Without these icons no animation runs and click wiring stays as it was.
        if (micIcon == null || luckyBoxIcon == null) return;

        final float initialAlpha, targetAlpha;

        initialAlpha = show ? 0f : 1f;
        targetAlpha = show ? 1f : 0f;

        final int initialPadding, targetPadding;
        // Showing animates the end margin from 56dp down to the list's end padding, plus 18dp in a
        // vertical bar layout; hiding reverses it. At density 2 with zero end padding in a
        // vertical bar layout, that is 112 to 36px.
        int size = (int) dpToPx(56.0f);
        int padding = isSplitScreen ? (int) (recyclerView.getPaddingEnd() + dpToPx(18.0f)) :
                recyclerView.getPaddingEnd();
        initialPadding = show ? size : padding;
        targetPadding = show ? padding : size;

        final ValueAnimator paddingAnim = ValueAnimator.ofInt(initialPadding, targetPadding)
                .setDuration(300);

        // Animates a plain float 0 to 1 on show and 1 to 0 on hide.
        final ValueAnimator alphaAnim =
                ObjectAnimator.ofFloat(initialAlpha, targetAlpha).setDuration(300);

        paddingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            Integer lastValue;

            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams)
                    backButtonContainer.getLayoutParams());

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // setLayoutParams runs each frame to trigger relayout, and the params are re-read
                // so the next frame edits the object the view currently holds.
                if ((lastValue = (Integer) valueAnimator.getAnimatedValue()) != null) {
                    params.setMarginEnd(lastValue);
                    backButtonContainer.setLayoutParams(params);
                    params = currentParams();
                }
            }

            private ViewGroup.MarginLayoutParams currentParams() {
                return (ViewGroup.MarginLayoutParams) backButtonContainer.getLayoutParams();
            }
        });

        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            Float lastValue;

            float scale;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((lastValue = (Float) animation.getAnimatedValue()) != null) {
                    // The scale runs opposite to the animated value, so the game-folder icon
                    // shrinks from 1 to 0 on show and grows back on hide.
                    scale = 1f - lastValue;


                    if (isLDAEnabled) {
                        micIcon.setAlpha(lastValue);
                        luckyBoxIcon.setAlpha(scale);
                    }
                    gameFolderLayout.setScaleX(scale);
                    gameFolderLayout.setScaleY(scale);
                }
            }
        });

        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isLDAEnabled) {
                    if (show) {
                        luckyBoxIcon.setClickable(false);
                    } else {
                        VisibilityUtils.setGone(micIcon);
                    }
                }
                // The back listener is attached only after the show finishes and removed as soon
                // as a hide starts, and the game folder is clickable only while hidden.
                if (show) {
                    backButton.setOnClickListener(backClickListener);
                }
                gameFolderLayout.setClickable(!show);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (isLDAEnabled) {
                    if (show) {
                        micIcon.setAlpha(0f);
                        VisibilityUtils.setVisible(micIcon);
                    } else {
                        luckyBoxIcon.setClickable(true);
                    }
                }
                if (!show) {
                    backButton.setOnClickListener(null);
                }
            }
        });

        // Both animators run together with the same 300 ms duration.
        paddingAnim.start();
        alphaAnim.start();
    }

    private void resetSearch() {
        // Hides the scroll shadow and tells the list its contents changed.
        qsbLayout.setShadowAlpha(0);
        recyclerView.onSearchResultsChanged();
    }

    @Override
    public void onClick(View v) {
        qsbLayout.onClick(v);
    }
}
