/*
 * One static boolean with no synchronisation; it is false until something sets it.
 */
package theme;

/**
 * The theme key the home screen was created with; a different key at start means the home screen
 * must be built again.
 */
public final class ThemeState {
    public static boolean themeKey;

    private ThemeState() {
    }
}
