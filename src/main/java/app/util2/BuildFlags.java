/*
 * Collects boolean switches fixed at class load. Most compare the running SDK level with a
 * platform release, and a few are constants or copies of other flags, so callers branch on a named
 * flag instead of repeating version checks.
 */
package app.util2;

import android.os.Build;

/**
 * What the platform the app runs on supports, and which of the app's own paths are switched on.
 */
public final class BuildFlags {

    public static final boolean lollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean supportsIsDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Tinting follows the Lollipop check and has no test of its own.
     */
    public static final boolean tintSupported = lollipopOrAbove;
    public static final boolean isAtLeastApi31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    /** SYSTEM_UI_FLAG_LIGHT_STATUS_BAR came with API 23. */
    public static final boolean supportsLightStatusBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /** OnWindowFocusChangeListener came with API 18. */
    public static final boolean supportsWindowFocusListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Follows support directly, so the listener is used wherever the platform has it.
     */
    public static final boolean useWindowFocusListener = supportsWindowFocusListener;
    /**
     * Always true, whatever the platform level.
     */
    public static final boolean supportsFragmentFocus = true;
    /**
     * Edge-to-edge layout is switched on from Lollipop.
     */
    public static final boolean usesEdgeToEdge = lollipopOrAbove;
    /** No device is exempt from the licence check. */
    public static final boolean allowExemptDevices = false;

    private BuildFlags() {
    }
}
