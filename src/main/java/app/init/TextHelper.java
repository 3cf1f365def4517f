package app.init;

/**
 * Helper class for combining two strings.
 * <p>
 * Usage:
 *     <code>String out = TextHelper.combine(a, b);</code>
 *
 */
public final class TextHelper {
    /**
     * Combines two texts.
     *
     * @param a The first text.
     * @param b The second text.
     * @return The combined text.
     */
    public static String combine(String a, String b) {
        // Delegates unchanged; null handling and the joining rule are whatever TextCombiner
        // applies.
        return TextCombiner.combine(a, b);
    }
}
