/*
 * Each constant bundles its stored int, whether the app is default in that state, whether the
 * state is pending, and an event name. parseState maps a stored int back to a constant.
 * getNewStateByChanged resolves a pending state into its outcome. getSaveState folds any change
 * down to one of the two plain states for storing.
 */
package com.valsalor.utils;

/**
 * Whether this app is the default launcher, as last seen, and the changes between two checks.
 * Stored by its int value. A pending state is one the app sets before it sends the user to choose
 * the default launcher; the next check turns it into the outcome.
 */
public enum LauncherState {
    NOT_DEF_LAUNCHER(0, false, false, ""),
    DEF_LAUNCHER(1, true, false, ""),
    DEF_LAUNCHER_ACTIVATED_FROM_OUTSIDE(2, true, false, "BL_DefaultLauncher_Activated_Outside"),
    DEF_LAUNCHER_SWITCHED(3, false, false, "BL_DefaultLauncher_Switched"),
    DEF_LAUNCHER_PENDING_FROM_SETTINGS(4, false, true, ""),
    DEF_LAUNCHER_ACTIVATED_FROM_SETTINGS(5, true, false, "BL_DefaultLauncher_Activated_Settings"),
    DEF_LAUNCHER_NOT_ACTIVATED_FROM_SETTINGS(6, false, false, "BL_DefaultLauncher_NotActivated_Settings");

    /**
     * Values are unique, so the first match in parseState is the only one.
     */
    private final int intValue;
    private final boolean defaultLauncher;
    private final boolean pending;
    private final String eventName;

    LauncherState(int intValue, boolean defaultLauncher, boolean pending, String eventName) {
        this.intValue = intValue;
        this.defaultLauncher = defaultLauncher;
        this.pending = pending;
        this.eventName = eventName;
    }

    /**
     * An unknown value reads as not default.
     */
    public static LauncherState parseState(int value) {
        // Linear scan over the seven constants: a stored 5 gives
        // DEF_LAUNCHER_ACTIVATED_FROM_SETTINGS, and a stored 9 matches nothing and falls through
        // to NOT_DEF_LAUNCHER.
        for (LauncherState state : values()) {
            if (state.intValue == value) {
                return state;
            }
        }
        return NOT_DEF_LAUNCHER;
    }

    public int getIntValue() {
        return intValue;
    }

    public boolean isDefaultLauncher() {
        return defaultLauncher;
    }

    public boolean isPending() {
        return pending;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * The outcome of a pending state, given whether the app is now the default launcher.
     */
    public LauncherState getNewStateByChanged(boolean isDefault) {
        // Depends only on isDefault and not on this constant: true gives the settings-activated
        // state, false gives the not-activated one.
        return isDefault ? DEF_LAUNCHER_ACTIVATED_FROM_SETTINGS : DEF_LAUNCHER_NOT_ACTIVATED_FROM_SETTINGS;
    }

    /**
     * The state stored after this change.
     */
    public LauncherState getSaveState() {
        // Only the default flag survives: DEF_LAUNCHER_SWITCHED saves as NOT_DEF_LAUNCHER,
        // DEF_LAUNCHER_ACTIVATED_FROM_OUTSIDE saves as DEF_LAUNCHER, and the pending state saves
        // as NOT_DEF_LAUNCHER.
        return defaultLauncher ? DEF_LAUNCHER : NOT_DEF_LAUNCHER;
    }
}
