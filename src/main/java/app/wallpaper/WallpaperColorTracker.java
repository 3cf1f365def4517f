/*
 * Keeps the current system wallpaper colors and theme hints in one process-wide instance and tells
 * interested parties when they change. The constructor registers for color changes and reads the
 * initial colors. onColorsChanged recomputes them through WallpaperColorExtractor and calls
 * dispatchChange, which reaches either the single ChangeCallback target or the ColorListener list,
 * never both in one call. Only instance creation and isCurrentTarget use the static lock; field
 * updates and dispatch do not.
 */
package app.wallpaper;

import android.content.Context;
import android.util.Pair;

import com.android.launcher3.b0;
import com.android.launcher3.compat.WallpaperColorsCompat;
import com.android.launcher3.compat.WallpaperManagerCompat;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class WallpaperColorTracker implements WallpaperManagerCompat.OnColorsChangedListenerCompat {
    private static final Object lock = new Object();
    private static WallpaperColorTracker instance;
    private final WallpaperManagerCompat wallpaperManager;
    private final WallpaperColorExtractor extractor;
    private final ArrayList<ColorListener> listeners = new ArrayList<>();
    private int primaryColor;
    private int secondaryColor;
    private boolean darkTextSupported, darkThemeSupported;
    /**
     * Single callback reached only when dispatchChange runs with callbackOnly; setting a new one
     * replaces the old.
     */
    private ChangeCallback target;

    private WallpaperColorTracker(Context c) {
        wallpaperManager = WallpaperManagerCompat.getInstance(c);
        wallpaperManager.addOnColorsChangedListener(this);
        extractor = WallpaperColorExtractor.getInstance(c);
        // 1: system wallpaper
        updateColors(wallpaperManager.getWallpaperColors(1));
    }

    public static WallpaperColorTracker getInstance(Context c) {
        synchronized (lock) {
            if (instance == null) {
                // Holds the application context, so the singleton does not keep the first caller's
                // context alive.
                instance = new WallpaperColorTracker(c.getApplicationContext());
            }

            return instance;
        }
    }

    public static boolean isCurrentTarget(b0 helper) {
        synchronized (lock) {
            // Reference comparison; false before the first getInstance.
            return instance != null && instance.target == helper;
        }
    }

    private void updateColors(WallpaperColorsCompat wallpaperColorsCompat) {
        Pair<Integer, Integer> colors = extractor.extractColors(wallpaperColorsCompat);
        // When the extractor gives no pair, both colors fall back to -1.
        if (colors != null) {
            primaryColor = colors.first;
            secondaryColor = colors.second;
        } else {
            primaryColor = -1;
            secondaryColor = -1;
        }

        // Hint bits: 1 = supports dark text, 2 = supports dark theme
        darkTextSupported = wallpaperColorsCompat != null &&
                (wallpaperColorsCompat.getColorHints() & 1) > 0;
        // e.g. hints 3 sets both flags and hints 2 sets only this one; null colors clear both.
        darkThemeSupported = wallpaperColorsCompat != null &&
                (wallpaperColorsCompat.getColorHints() & 2) > 0;
    }

    /**
     * Returns whether anyone was reached: with callbackOnly, true only when a target is set;
     * otherwise true only when at least one listener was called.
     */
    public boolean dispatchChange(boolean callbackOnly) {
        boolean changed = true;
        if (callbackOnly) {
            if (target != null) {
                target.onChanged();
            } else {
                changed = false;
            }
        } else {
            boolean hasListeners = false;
            for (ColorListener l : listeners) {
                l.onTrackerUpdated(this);
                hasListeners = true;
            }

            changed = hasListeners;
        }

        return changed;
    }

    @Override
    public void onColorsChanged(WallpaperColorsCompat wallpaperColors, int flags) {
        // Only flag bit 1, the system wallpaper, is handled; other changes are ignored.
        if ((flags & 1) != 0) {
            boolean oldDarkThemeSupported = darkThemeSupported;
            boolean oldDarkTextSupported = darkTextSupported;

            updateColors(wallpaperColors);
            // If either hint flipped, only the target is called; if both kept their values, the
            // listeners are updated instead.
            boolean sameTheme = oldDarkThemeSupported == darkThemeSupported
                    && oldDarkTextSupported == darkTextSupported;
            dispatchChange(!sameTheme);
        }
    }

    public void addListener(ColorListener l) {
        listeners.add(l);
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public boolean isDarkThemeSupported() {
        return darkThemeSupported;
    }

    public void removeListener(ColorListener l) {
        listeners.remove(l);
    }

    public void setTarget(ChangeCallback target) {
        this.target = target;
    }

    public boolean isDarkTextSupported() {
        return darkTextSupported;
    }

    public interface ColorListener {
        void onTrackerUpdated(WallpaperColorTracker tracker);
    }

    public interface ChangeCallback {
        void onChanged();
    }
}
