// Stand-in for Launcher3 (the launcher host, not served): the main colours of a wallpaper.
package com.android.launcher3.compat;

public class WallpaperColorsCompat {
    /** Colour hint: dark text reads on this wallpaper. */
    public static final int HINT_SUPPORTS_DARK_TEXT = 1;
    /** Colour hint: a dark theme suits this wallpaper. */
    public static final int HINT_SUPPORTS_DARK_THEME = 2;

    private final int primaryColor;
    private final int secondaryColor;
    private final int colorHints;

    public WallpaperColorsCompat(int primaryColor, int secondaryColor, int colorHints) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.colorHints = colorHints;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    /** The second colour, or 0 when the wallpaper has only one. */
    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getColorHints() {
        return colorHints;
    }
}
