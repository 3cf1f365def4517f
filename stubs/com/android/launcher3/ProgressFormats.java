// Stand-in for Launcher3 (the launcher host, not served): the launcher's layout for the current
// screen (orientation, size, system insets).
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class ProgressFormats {
    public final boolean landscape;
    public final Config config = new Config();
    private final boolean tablet;
    private final Point screenSize;
    private final Rect insets = new Rect();
    private final ArrayList<InsetsListener> listeners = new ArrayList<>();

    public ProgressFormats(Context context) {
        landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenSize = new Point(dm.widthPixels, dm.heightPixels);
    }

    /** A phone in landscape: the hotseat stands as a bar at the side. */
    public boolean isVerticalBarLayout() {
        return landscape && !tablet;
    }

    public boolean isWideLayout() {
        return isVerticalBarLayout();
    }

    public Point getScreenSize() {
        return new Point(screenSize);
    }

    public Rect getInsets() {
        return insets;
    }

    /** Takes the new system insets and tells the listeners. */
    public void setInsets(Rect newInsets) {
        insets.set(newInsets);
        for (InsetsListener l : new ArrayList<>(listeners)) {
            l.updatePadding();
        }
    }

    public void addListener(InsetsListener l) {
        listeners.add(l);
    }

    public void removeListener(InsetsListener l) {
        listeners.remove(l);
    }

    /** Where the search bars sit, as fractions of the screen width. */
    public static class Config {
        public float hotseatOffsetFactor;
        public float drawerOffsetFactor;
    }

    public interface InsetsListener {
        void updatePadding();
    }
}
