/*
 * Holds two public static flags shared across the launcher's classes. The receiver made by
 * UserPresentReceiverFactory sets both back to false.
 */
package helpers;

/**
 * Flags of the current launcher session; a fresh launch of the home screen in the same process
 * clears them.
 */
public final class LaunchState {
    public static boolean shownThisSession = false;
    public static boolean checkedThisSession = false;

    private LaunchState() {
    }
}
