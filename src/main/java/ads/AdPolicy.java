package ads;

/**
 * Gate for blocking ads by view factory.
 */
public final class AdPolicy {

    /**
     * Tells whether ads are blocked for the given factory.
     *
     * @return Always false.
     */
    public static boolean isBlocked(AdViewFactory adViewFactory) {
        return false;
    }
}
