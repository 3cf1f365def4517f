/*
 * One volatile flag that any thread can read or set; volatile makes a write on one thread visible
 * to readers on the others.
 */
package overlay;

/**
 * Process-wide state of the screens shown over the launcher. Kept apart from OverlayAware, an
 * interface, whose fields could not be set.
 */
public final class OverlayState {
    /** Whether a purchase overlay is showing; screens clear it before they open the VIP screen. */
    public static volatile boolean overlayVisible = false;

    private OverlayState() {
    }
}
