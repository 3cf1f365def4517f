/*
 * Provides the search bar at the top of the all-apps drawer. It tints itself from wallpaper
 * colors, sizes its width against the hotseat or the list padding, and fades in a shadow as the
 * app list scrolls. initialize must run before a search opens, because it stores the app list and
 * recycler view that the search view is given, and it hooks list scrolling to setShadowAlpha. A
 * click or startSearch lazily inflates a FallbackAppsSearchView child wired to that list, and
 * reset removes it again. The wallpaper color listener is added on attach and removed on detach.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.BaseRecyclerView;
import com.android.launcher3.FeatureFlags;
import com.android.launcher3.allapps.AllAppsRecyclerView;
import com.android.launcher3.allapps.AppsList;
import com.android.launcher3.allapps.SearchUiManager;
import com.hdeva.launcher.LeanSettings;

import mobi.bgn.launcher.R;

import theme.Themes;
import app.wallpaper.WallpaperColorTracker;

public class AllAppsQsbLayout extends AbstractQsbLayout implements SearchUiManager,  WallpaperColorTracker.ColorListener {

    /**
     * Kept in 0..255 by setShadowAlpha; zero makes draw skip the shadow entirely.
     */
    private int shadowAlpha = 0;

    /**
     * Built on the first draw with a nonzero alpha, then reused for later draws.
     */
    private Bitmap shadowBitmap;

    private AppsList allApps;

    private SpringAnimation flingSpring;

    /**
     * Set by initialize; openSearch and the vertical-bar branch of measureWidth read it, so both
     * need initialize to have run.
     */
    private AllAppsRecyclerView recyclerView;

    /**
     * Non-null only while a search is open. openSearch creates it and reset clears it, and this
     * null check decides whether a tap reopens the keyboard or builds a new view.
     */
    private FallbackAppsSearchView searchView;

    public AllAppsQsbLayout(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public AllAppsQsbLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        this.setOnClickListener(this);
    }

    /**
     * Takes 56dp off the given width, e.g. a 1080px width at density 2 gives 1080 - 112 = 968.
     */
    private int getWidthMinusIcon(int paramInt) {
        return paramInt - FeatureFlags.pxFromDp(56.0f, this.getResources().getDisplayMetrics());
    }

    private void openSearch() {
        if (searchView != null) {
            searchView.showKeyboard();
            return;
        }
        // Drops this bar's own click listener while the search view is shown; reset installs it
        // again.
        setOnClickListener(null);
        searchView = (FallbackAppsSearchView) launcher.getLayoutInflater().inflate
                (R.layout.all_apps_google_search_fallback, this, false);
        // -1 is opaque white as an ARGB int. It is applied only when both the theme's main color
        // is dark and the top bar is set to dark.
        if (Themes.getAttrBoolean(getContext(), R.attr.isMainColorDark) && LeanSettings.isTopSearchBarDark(launcher))
            searchView.setTextColor(-1);
        // The parent is cast to AllAppsQsbLayoutContainer, so this bar must sit directly inside
        // one.
        searchView.setup(this, (AllAppsQsbLayoutContainer) getParent(), allApps, recyclerView);
        addView(searchView);
        searchView.showKeyboard();
    }

    @Override
    protected boolean isSearchBarDark() {
        return LeanSettings.isTopSearchBarDark(getContext());
    }

    @Override
    protected void onLayoutInvalidated() {

    }

    @Override
    protected void onLayoutReset() {

    }

    @Override
    protected void onLayoutDetached() {

    }

    @Override
    public void onTrackerUpdated(WallpaperColorTracker wallpaperColorTracker) {
        boolean isDark = LeanSettings.isTopSearchBarDark(launcher);
        // The dark-bar setting takes priority; otherwise the drawer theme picks between its dark
        // and default backgrounds.
        int colorBackground = isDark ? R.color.qsb_dark_color :
                (Themes.getAttrBoolean(launcher, R.attr.isMainColorDark) ?
                R.color.qsb_background_drawer_dark : R.color.qsb_background_drawer_default);
        // White icon tint on a dark bar, black on a light one.
        ColorStateList cl = ColorStateList.valueOf(Color.parseColor((isDark ? "#ffffff" : "#000000")));
        ((AppCompatImageView) findViewById(R.id.search_icon)).setSupportImageTintList(cl);
        // Layers the background over the drawer scrim color, then that result over the wallpaper's
        // primary color, so any translucency in the upper layers lets the wallpaper tint show
        // through.
        setQsbColor(ColorUtils.compositeColors(ColorUtils.compositeColors(ContextCompat.
                        getColor(launcher, colorBackground),
                Themes.getAttrColor(launcher, R.attr.allAppsScrimColor)),
                wallpaperColorTracker.getPrimaryColor()));
    }

    @Override
    public void startSearch() {
        openSearch();
    }

    @Override
    public void addOnScrollRangeChangeListener(SearchUiManager.OnScrollRangeChangeListener listener) {
        // Each hotseat layout pass reports a new scroll range to the listener.
        launcher.getHotseat().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View paramView, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                // In a vertical bar layout the range is the hotseat bottom itself. Otherwise the
                // hotseat search bar margin, the container's top margin and translation, and the
                // widget height are taken off, e.g. 2000 - 100 - 150 - 0 - 120 = 1630. Without a
                // parent nothing is reported.
                if (launcher.getDeviceProfile().isVerticalBarLayout())
                    listener.onScrollRangeChanged(bottom);
                else if (getParent() != null) {
                    int i;
                    i = bottom - HotseatQsbWidget.getBottomMargin(launcher) -
                            ((MarginLayoutParams) ((View) getParent()).getLayoutParams()).topMargin -
                            (int) ((View) getParent()).getTranslationY() -
                            getResources().getDimensionPixelSize(R.dimen.qsb_widget_height);
                    listener.onScrollRangeChanged(i);
                }
            }
        });
    }

    @Override
    public void initialize(AppsList paramAllApps, AllAppsRecyclerView paramAllAppsRecyclerView) {
        allApps = paramAllApps;
        // Top padding is half the container's layout height plus extra padding, e.g. 200 / 2 + 16
        // = 116px, so the first row starts below the bar.
        paramAllAppsRecyclerView.setPadding(paramAllAppsRecyclerView.getPaddingLeft(),
                ((View) getParent()).getLayoutParams().height / 2 +
                        getResources().getDimensionPixelSize(R.dimen.all_apps_extra_search_padding),
                paramAllAppsRecyclerView.getPaddingRight(), paramAllAppsRecyclerView.getPaddingBottom());
        paramAllAppsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The raw scroll offset in pixels becomes the alpha, so the shadow reaches full
                // strength after 255px of scrolling.
                setShadowAlpha(((BaseRecyclerView) recyclerView).getCurrentScrollY());
            }
        });
        paramAllAppsRecyclerView.setVerticalFadingEdgeEnabled(true);
        recyclerView = paramAllAppsRecyclerView;
    }

    @Override
    public void preDispatchKeyEvent(KeyEvent paramKeyEvent) {
    }

    @Override
    public void refreshSearchResult() {
        // No-op when no search is open.
        if (searchView != null) searchView.refreshSearchResult();
    }

    @NonNull
    @Override
    public SpringAnimation getSpringForFling() {
        return this.flingSpring;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WallpaperColorTracker wallpaperColorTracker = WallpaperColorTracker.getInstance(getContext());
        wallpaperColorTracker.addListener(this);
        // Applies the current colors at once instead of waiting for the next tracker change.
        onTrackerUpdated(wallpaperColorTracker);
    }

    @Override
    public void onClick(View paramView) {
        super.onClick(paramView);
        // Mic taps, including those forwarded by FallbackAppsSearchView, run the base handling but
        // never open the search.
        if (paramView.getId() != R.id.mic_icon)
            openSearch();
    }

    @Override
    protected void onDetachedFromWindow() {
        WallpaperColorTracker.getInstance(getContext()).removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
        // Reapplied on every size change so the horizontal offset follows the new size.
        setTranslationX(getTranslationXMargin());
    }

    @Override
    public void reset() {
        // Results are cleared before removeView because clearSearchResult acts only while the
        // search view still has a parent.
        setShadowAlpha(0);
        if (searchView != null) {
            searchView.clearSearchResult();
            setOnClickListener(this);
            removeView(searchView);
            searchView = null;
        }
    }

    /**
     * Invalidates only when the clamped value changes, so repeated scroll events at the same value
     * cause no redraw.
     */
    void setShadowAlpha(int paramInt) {
        paramInt = FeatureFlags.boundToRange(paramInt, 0, 255);
        if (shadowAlpha != paramInt) {
            shadowAlpha = paramInt;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas paramCanvas) {
        if (shadowAlpha > 0) {
            Bitmap bitmap = this.shadowBitmap;
            if (bitmap == null) {
                this.shadowBitmap = createShadowBitmap(getResources().getDimension
                                (R.dimen.hotseat_qsb_scroll_shadow_blur_radius),
                        getResources().getDimension
                                (R.dimen.hotseat_qsb_scroll_key_shadow_offset), 0);
            }
            // The shared paint's alpha is restored to 255 after drawing the shadow, so later draws
            // with this paint are opaque.
            this.shadowPaint.setAlpha(this.shadowAlpha);
            drawShadow(this.shadowBitmap, paramCanvas);
            this.shadowPaint.setAlpha(255);
        }
        super.draw(paramCanvas);
    }

    @Override
    public int measureWidth(int paramInt) {
        // Uses the smaller of the width minus the 56dp icon and the width minus the list's side
        // padding and margin, e.g. min(1000 - 112, 1000 - 100 - 50) = 850.
        if (this.launcher.getDeviceProfile().isVerticalBarLayout()) {
            int paddingLeftRight = this.recyclerView.getPaddingLeft() +
                    this.recyclerView.getPaddingRight();
            return Math.min(getWidthMinusIcon(paramInt), paramInt - paddingLeftRight -
                    getWidthMargin());
        }
        // Otherwise the bar matches the hotseat layout's inner width minus the margin.
        ViewGroup layout = this.launcher.getHotseat().getLayout();
        return paramInt - layout.getPaddingLeft() - layout.getPaddingRight() - getWidthMargin();
    }
}
