/*
 * Frames the drawer search bar. It forwards every SearchUiManager call to its third child and
 * hands the recycler view to its second child, while it owns the fling spring and the placement
 * below the status bar. onFinishInflate tints the back button for the dark or light bar setting,
 * shifts the frame down by the status bar height, and wires the game-folder shortcut. While the
 * frame has fewer than three children, forwarded calls do nothing.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.android.launcher3.allapps.AllAppsRecyclerView;
import com.android.launcher3.allapps.AppsList;
import com.android.launcher3.allapps.SearchUiManager;
import com.valsalor.gamelibrary.GameLibraryManager;
import com.syvano.analytics.BGNAnalytics;
import com.valsalor.views.VisibilityUtils;
import com.hdeva.launcher.LeanSettings;

import mobi.bgn.launcher.R;

import app.leftscreen.EventPrefixes;

public class AllAppsQsbLayoutContainer extends FrameLayout implements
        SearchUiManager, SearchBarContainer {
    private View gameFolderLayout;

    private View luckyBoxIcon;
    private SpringAnimation springAnimation;
    /**
     * The translation the view already had at construction; the spring's positions are offset from
     * it.
     */
    private float baseTranslationY;

    public AllAppsQsbLayoutContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSpring();
    }

    public AllAppsQsbLayoutContainer(@NonNull Context context, @Nullable AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpring();
    }

    private void initSpring() {
        // Snaps the starting translation to whole pixels.
        baseTranslationY = getTranslationY();
        setTranslationY(Math.round(baseTranslationY));
        // setValue places the frame at base plus the spring value, rounded to whole pixels, e.g. a
        // base of 0 and a value of 3.6 give a translation of 4.
        springAnimation = new SpringAnimation(this,
                new FloatPropertyCompat<AllAppsQsbLayoutContainer>("allAppsQsbLayoutSpringAnimation") {
                    @Override
                    public float getValue(AllAppsQsbLayoutContainer object) {
                        return object.getTranslationY() + baseTranslationY;
                    }

                    @Override
                    public void setValue(AllAppsQsbLayoutContainer object, float value) {
                        object.setTranslationY(Math.round(baseTranslationY + value));
                    }
                }, 0f);
        // Visibility is read from the setting once, at construction.
        setVisibility(LeanSettings.isTopSearchBarVisible(getContext()) ? View.VISIBLE : View.GONE);
    }

    // Calls are forwarded to the search UI, which is the third child.
    @Override
    public void startSearch() {
        if (getChildCount() > 2)
            ((SearchUiManager) getChildAt(2)).startSearch();
    }

    @Override
    public void addOnScrollRangeChangeListener(SearchUiManager.OnScrollRangeChangeListener listener) {
        if (getChildCount() > 2)
            ((SearchUiManager) getChildAt(2)).addOnScrollRangeChangeListener(listener);
    }

    @Override
    public void initialize(AppsList paramAllApps, AllAppsRecyclerView paramAllAppsRecyclerView) {
        // Also casts the second child to AllAppsQsbCoverLayout, so the child order in the layout
        // must match.
        if (getChildCount() > 2) {
            ((SearchUiManager) getChildAt(2)).initialize(paramAllApps,
                    paramAllAppsRecyclerView);
            ((AllAppsQsbCoverLayout) getChildAt(1)).setRecyclerView(paramAllAppsRecyclerView);
        }

    }

    @Override
    public void preDispatchKeyEvent(KeyEvent keyEvent) {
        if (getChildCount() > 2)
            ((SearchUiManager) getChildAt(2)).preDispatchKeyEvent(keyEvent);
    }

    @Override
    public void refreshSearchResult() {
        if (getChildCount() > 2)
            ((SearchUiManager) getChildAt(2)).refreshSearchResult();
    }

    @NonNull
    @Override
    public SpringAnimation getSpringForFling() {
        return this.springAnimation;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout editor preview stops here, before resource lookups and listener setup.
        if (isInEditMode()) {
            return;
        }
        AppCompatImageView imageView = findViewById(R.id.search_container_back_button);
        imageView.setSupportImageTintList(ColorStateList.valueOf(LeanSettings.isTopSearchBarDark(getContext()) ? Color.WHITE : Color.BLACK));

        // Looks up the platform status bar height. A zero id means it was not found, and the app's
        // own dimension is used instead.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        ViewGroup.MarginLayoutParams params = ((MarginLayoutParams) getLayoutParams());
        // Adds to the margin from the layout, so the frame sits that far below the status bar.
        params.topMargin += getResources()
                .getDimensionPixelSize(resourceId > 0 ? resourceId : R.dimen.status_bar_height);
        luckyBoxIcon = findViewById(R.id.lucky_box_icon);
        gameFolderLayout = findViewById(R.id.search_container_game_folder_layout);

        // Records the pending log prefixes and an analytics event, then opens the game folder
        // anchored at the view's on-screen bounds.
        gameFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventPrefixes.setPendingLog("AD_SB_GFI");
                EventPrefixes.setErrorLog("app-drawer-search-bar-games-icon");
                BGNAnalytics.event(v.getContext(), "AppDrawer_SearchBar_" +
                        "GameFolder_click").log();
                GameLibraryManager.openGameFolder(v, VisibilityUtils.getScreenBounds(v), "bl_search_bar");
            }
        });
    }

    @Override
    public void reset() {
        if (getChildCount() > 2)
            ((SearchUiManager) getChildAt(2)).reset();
    }
}
