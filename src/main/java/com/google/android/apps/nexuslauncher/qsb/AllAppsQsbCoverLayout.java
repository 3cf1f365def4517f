/*
 * Search bar shown over the all-apps drawer, which sets its own fill colour and width. The colour
 * is computed once at construction: a dark or default background is laid over the theme's drawer
 * scrim colour and then over the wallpaper's primary colour. The width follows the recycler view
 * in wide layouts and the hotseat otherwise. Each size change re-applies the horizontal offset
 * supplied by the base class.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.android.launcher3.allapps.AllAppsRecyclerView;
import com.android.launcher3.DeviceUtils;
import com.hdeva.launcher.LeanSettings;

import mobi.bgn.launcher.R;

import theme.Themes;

import app.wallpaper.WallpaperColorTracker;

public class AllAppsQsbCoverLayout extends AbstractQsbLayout {

    private AllAppsRecyclerView recyclerView;

    public AllAppsQsbCoverLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyBackgroundColor();
    }

    public AllAppsQsbCoverLayout(Context context, AttributeSet attributeSet, int paramInt) {
        super(context, attributeSet, paramInt);
        applyBackgroundColor();
    }

    /**
     * Returns the screen width minus a fixed 56dp converted with the current density; at density 3
     * that removes 168 px.
     */
    private int getAvailableWidth(int screenWidth) {
        int offset = DeviceUtils.pxFromDp(56.0F, getResources().getDisplayMetrics());
        return screenWidth - offset;
    }

    private void applyBackgroundColor() {
        boolean dark = LeanSettings.isTopSearchBarDark(activity);
        int bgColorRes = dark ?
                R.color.qsb_background_cover_drawer_dark :
                R.color.qsb_background_cover_drawer_default;
        int bgColor = ContextCompat.getColor(activity, bgColorRes);
        int scrimColor = Themes.getAttrColor(activity, R.attr.allAppsScrimColor);
        // compositeColors draws its first colour over the second, so translucent parts of the
        // background let the scrim, and then the wallpaper colour, show through.
        int blendedColor = ColorUtils.compositeColors(bgColor, scrimColor);
        int wallpaperColor = WallpaperColorTracker.getInstance(activity).getPrimaryColor();
        int finalColor = ColorUtils.compositeColors(blendedColor, wallpaperColor);
        setQsbColor(finalColor);
    }

    @Override
    protected boolean isSearchBarDark() {
        return LeanSettings.isTopSearchBarDark(getContext());
    }

    @Override
    public int measureWidth(int screenWidth) {
        int availableWidth;
        // In a wide layout the result is the smaller of (screen minus 56dp) and (screen minus
        // recycler padding and margin). For example, 1080 px at density 3 with 96 px padding and a
        // 40 px margin gives min(912, 944) = 912. This branch needs setRecyclerView to have been
        // called first.
        if (activity.getProgressFormats().isWideLayout()) {
            int recyclerPaddingHorizontal = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();
            int maxWidth = screenWidth - recyclerPaddingHorizontal - getWidthMargin();
            screenWidth = getAvailableWidth(screenWidth);
            availableWidth = Math.min(screenWidth, maxWidth);
        } else {
            // Otherwise the hotseat's horizontal padding and the margin are subtracted, e.g. 1080
            // - 60 - 40 = 980.
            ViewGroup layout = activity.getHotseat().getLayout();
            int paddingHorizontal = layout.getPaddingLeft() + layout.getPaddingRight();
            availableWidth = screenWidth - paddingHorizontal - getWidthMargin();
        }
        return availableWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayoutDetached() { }

    @Override
    protected void onLayoutInvalidated() { }

    @Override
    protected void onLayoutReset() { }

    @Override
    protected void onSizeChanged(int currentWidth, int previousWidth, int oldHeight, int newHeight) {
        super.onSizeChanged(currentWidth, previousWidth, oldHeight, newHeight);
        // Re-applied after every size change so the horizontal offset follows the new size.
        setTranslationX(getTranslationXMargin());
    }

    public void setRecyclerView(AllAppsRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
