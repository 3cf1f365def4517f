/*
 * Checks that the drawer search bar takes its background from the wallpaper's primary colour. The
 * tracker is fed red while its hints stay unchanged, and a freshly built bar must show 80% white
 * blended over that red.
 */
package com.google.android.apps.nexuslauncher.qsb;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.android.launcher3.b0;
import com.android.launcher3.compat.WallpaperColorsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.wallpaper.WallpaperColorTracker;

@RunWith(RobolectricTestRunner.class)
public class AllAppsQsbCoverLayoutTest {

    @Test
    public void barIsTintedWithTheWallpaperColour() {
        b0 launcher = Robolectric.buildActivity(b0.class).setup().get();
        WallpaperColorTracker tracker = WallpaperColorTracker.getInstance(launcher);
        // Keeps the hint bits as they are, so the update counts as a colour change and not a theme
        // change.
        int hints = (tracker.isDarkTextSupported() ? 1 : 0) | (tracker.isDarkThemeSupported() ? 2 : 0);
        tracker.onColorsChanged(new WallpaperColorsCompat(Color.RED, 0, hints), 1);

        // The bar is built after the colour update, so construction reads red as the current
        // primary colour.
        AllAppsQsbCoverLayout bar = new AllAppsQsbCoverLayout(launcher, null);

        // The translucent white bar (80%) over a red wallpaper.
        assertEquals(0xffffcccc, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
    }
}
