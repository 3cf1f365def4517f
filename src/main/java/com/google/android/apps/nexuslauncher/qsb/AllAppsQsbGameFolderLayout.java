/*
 * Search bar placed at the top of the drawer, or at the bottom by the hotseat when the first
 * styled attribute is true. updateColors picks the fill colour from the matching dark setting, the
 * theme and a check for one specific live wallpaper. It also reads the shadow margin and a
 * screen-width-based offset. On each size change the bar shifts itself horizontally against its
 * own window position, taking the parent's child at index 2 for the top bar or index 0 for the
 * bottom one. Children with the G and mic icon ids are never added, and measureWidth returns 0.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.android.launcher3.ProgressFormats;
import com.hdeva.launcher.LeanSettings;

import mobi.bgn.launcher.R;

import app.util2.CollectionUtils;

import theme.Themes;

import app.wallpaper.WallpaperColorTracker;

public class AllAppsQsbGameFolderLayout extends AbstractQsbLayout {

    private final boolean alignBottom;
    private final Rect childBounds = new Rect();
    private final int[] childLocation = new int[2];
    private final boolean hasLiveWallpaper;
    private final Rect layoutBounds = new Rect();
    private final int[] layoutLocation = new int[2];
    private float shadowMargin;
    private float translationOffset;

    public AllAppsQsbGameFolderLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        updateColors();
    }

    /**
     * alignBottom and hasLiveWallpaper are assigned before updateColors runs because it reads
     * both.
     */
    public AllAppsQsbGameFolderLayout(Context context, AttributeSet attributeSet, int paramInt) {
        super(context, attributeSet, paramInt);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AllAppsQsbGameFolderLayout);
        alignBottom = typedArray.getBoolean(0, false);
        typedArray.recycle();
        hasLiveWallpaper = hasDefaultLiveWallpaper();
        updateColors();
    }

    private void alignToChild(ViewGroup viewGroup, int childIndex, int width, int height) {
        View view = viewGroup.getChildAt(childIndex);
        // Falls back to the measured size when the child has not been laid out yet and reports a
        // width or height of 0.
        int childWidth = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int childHeight = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        view.getLocationInWindow(childLocation);
        getLocationInWindow(layoutLocation);
        setBounds(childBounds, childLocation, childWidth, childHeight);
        setBounds(layoutBounds, layoutLocation, width, height);
        // Only the right edge of this view's own bounds enters the shift. For example, offset 108,
        // window x 40, width 300 and shadow margin 8 give 108 - 340 + 8 = -224.
        setTranslationX(translationOffset - layoutBounds.right + shadowMargin);
    }

    private void setBounds(Rect rect, int[] location, int width, int height) {
        rect.set(location[0], location[1], location[0] + width, location[1] + height);
    }

    private void updateColors() {
        int color;
        // Bottom bar: the dark setting wins. Otherwise the colour is white when the default live
        // wallpaper is active, and the hotseat default if not.
        if (alignBottom) {
            if (LeanSettings.isBottomSearchBarDark(getContext())) {
                color = ContextCompat.getColor(activity, R.color.qsb_dark_color);
            } else {
                color = ContextCompat.getColor(activity,
                        hasLiveWallpaper ? R.color.qsb_background_hotseat_white : R.color.qsb_background_hotseat_default);
            }
            setQsbColor(color);
        } else {
            // Top bar: the chosen base colour is laid over the scrim colour and then over the
            // wallpaper's primary colour.
            int colorResId;
            if (LeanSettings.isTopSearchBarDark(activity)) {
                colorResId = R.color.qsb_dark_color;
            } else {
                colorResId = Themes.getAttrBoolean(activity, R.attr.isMainColorDark) ?
                        R.color.qsb_background_drawer_dark : R.color.qsb_background_drawer_default;
            }

            int baseColor = ContextCompat.getColor(activity, colorResId);
            int scrimColor = Themes.getAttrColor(activity, R.attr.allAppsScrimColor);
            setQsbColor(ColorUtils.compositeColors(ColorUtils.compositeColors(baseColor, scrimColor),
                    WallpaperColorTracker.getInstance(activity).getPrimaryColor()));
        }
        shadowMargin = getResources().getDimension(R.dimen.qsb_shadow_margin);
        // The activity's ProgressFormats and updateTranslation are both passed to runIfNonNull,
        // which is how the offset gets computed.
        CollectionUtils.runIfNonNull(activity.getProgressFormats(), this::updateTranslation);
    }

    /**
     * True only when the current live wallpaper's flattened component name equals the
     * default_live_wallpaper string. A null WallpaperInfo or any exception gives false.
     */
    private boolean hasDefaultLiveWallpaper() {
        boolean matches = false;
        try {
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(getContext()).getWallpaperInfo();
            if (wallpaperInfo != null && wallpaperInfo.getComponent().
                    flattenToString().equals(getContext().getString(R.string.default_live_wallpaper))) {
                matches = true;
            }
            return matches;
        } catch (Exception e) {
            return false;
        }
    }

    private void updateTranslation(ProgressFormats progressFormats) {
        if (alignBottom) {
            // The offset is a fraction of the screen width, e.g. a factor of 0.1 on a 1080 px wide
            // screen gives 108.
            translationOffset = progressFormats.config.hotseatOffsetFactor * progressFormats.getScreenSize().x;
        } else {
            translationOffset = progressFormats.config.drawerOffsetFactor * progressFormats.getScreenSize().x;
        }
    }

    @Override
    public void addView(View view, int paramInt, ViewGroup.LayoutParams layoutParams) {
        // Children with the G or mic icon ids are dropped here, so an inflated layout keeps only
        // its other children.
        if (view.getId() != R.id.g_icon && view.getId() != R.id.mic_icon) {
            super.addView(view, paramInt, layoutParams);
        }
    }

    @Override
    protected boolean isSearchBarDark() {
        return !alignBottom ? (LeanSettings.isTopSearchBarDark(getContext())) :
                (LeanSettings.isBottomSearchBarDark(getContext()));
    }

    @Override
    public int measureWidth(int width) {
        // Returns 0 for any input width.
        return 0;
    }

    @Override
    protected void onLayoutDetached() { }

    @Override
    protected void onLayoutInvalidated() { }

    @Override
    protected void onLayoutReset() { }

    @Override
    protected void onSizeChanged(int width, int height, int currentWidth, int currentHeight) {
        super.onSizeChanged(width, height, currentWidth, currentHeight);
        if (getParent() instanceof ViewGroup) {
            // The width and height here are the new size, and they become this view's bounds in
            // alignToChild.
            alignToChild((ViewGroup) getParent(), !alignBottom ? 2 : 0, width, height);
        }
    }
}
