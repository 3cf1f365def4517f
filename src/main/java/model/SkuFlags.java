/*
 * Maps the SKU slot flags to their remote config names. allFlags returns a fresh copy on each
 * call, so a caller that changes the array leaves the shared one intact.
 */
package model;

/**
 * The app's SKU slots as bit flags: 1 short, 2 mid, 4 long, 8 lifetime (the one in-app product),
 * 16 trial. The names are those of the remote config keys ("short" for short_sku ...).
 */
public final class SkuFlags {
    /**
     * The order puts trial (16) before lifetime (8), so callers iterating allFlags see them in
     * this order, not by value.
     */
    private static final int[] ALL_FLAGS = {1, 2, 4, 16, 8};

    private SkuFlags() {
    }

    public static int[] allFlags() {
        return ALL_FLAGS.clone();
    }

    /** "unknown" for -1 (a SKU the app does not know) and any value that is not one flag. */
    public static String getName(int flag) {
        switch (flag) {
            case 1:
                return "short";
            case 2:
                return "mid";
            case 4:
                return "long";
            case 8:
                return "lifetime";
            case 16:
                return "trial";
            default:
                return "unknown";
        }
    }
}
