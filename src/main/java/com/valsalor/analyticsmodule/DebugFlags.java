/*
 * Static volatile flags holding the debug purchase switches and the last overrides passed to
 * setOverrides. volatile makes a write on one thread visible to reads on other threads.
 */
package com.valsalor.analyticsmodule;

/**
 * The debug purchase flags that {@link BGNBroadcastProcessor} sets on a debuggable build or an
 * emulator: manual premium (the premium file exists) and ignore purchases (the ignore file exists),
 * and the overrides it last applied from them. No purchase check reads them.
 */
public final class DebugFlags {
    public static volatile boolean manualPremium = false;
    public static volatile boolean ignorePurchases = false;

    private static volatile boolean firstOverride = false;
    private static volatile boolean premiumOverride = false;

    private DebugFlags() {
    }

    /**
     * Keeps the overrides the receiver applied; premium is on only while manual premium is on and
     * purchases are not ignored.
     */
    public static void setOverrides(boolean first, boolean premium) {
        // Both values are overwritten on every call, and nothing else happens here.
        firstOverride = first;
        premiumOverride = premium;
    }
}
