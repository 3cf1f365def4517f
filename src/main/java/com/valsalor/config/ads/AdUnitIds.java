/*
 * A static catalogue of placement names. Every method returns a fixed string and reads no
 * configuration, so results never change at run time.
 */
package com.valsalor.config.ads;

/**
 * The ad placements of the app's screens. They are human-readable names, not ad network unit IDs:
 * the ad loader keeps the network IDs per ad format and refuses a placement equal to one of them.
 */
public final class AdUnitIds {
    private AdUnitIds() {
    }

    /** Interstitial after the boost shortcut finishes. */
    public static String interstitialId() {
        return "boost_shortcut_interstitial";
    }

    /** Native ad on the boost shortcut screen. */
    public static String nativeAdId() {
        return "boost_shortcut_native";
    }

    /**
     * Returns the same placement as nativeAdId.
     */
    public static String nativeId() {
        return nativeAdId();
    }

    /** Interstitial and native ad of the boost animation, for the cleaner and for the booster. */
    public static String getCleanInterstitialId() {
        // The clean and boost names are separate placements, so the caller chooses cleaner or
        // booster ads by which getter it calls.
        return "clean_interstitial";
    }

    public static String getBoostInterstitialId() {
        return "boost_interstitial";
    }

    public static String getCleanNativeId() {
        return "clean_native";
    }

    public static String getBoostNativeId() {
        return "boost_native";
    }

    /** Native ad in the settings list. */
    public static String getUnitId() {
        return "settings_native";
    }

    /** The booster's interstitial (first) and native (second) ads, and their alternatives. */
    public static String defaultFirstUnitId() {
        return "booster_interstitial";
    }

    public static String defaultSecondUnitId() {
        return "booster_native";
    }

    public static String altFirstUnitId() {
        return "booster_alt_interstitial";
    }

    public static String altSecondUnitId() {
        return "booster_alt_native";
    }
}
