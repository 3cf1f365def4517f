/*
 * apply records one state's requests as bit flags, then recolours both bars from the union of all
 * states. Clearing one state therefore keeps any scrim that another state still asks for.
 */
package systembars;

import android.graphics.Color;
import android.view.Window;

/**
 * The scrims of a window's system bars. Each UI state (0 is the base window) asks for a scrim
 * behind the top (status) bar, the bottom (navigation) bar or both; a bar has its scrim while any
 * state asks for it.
 */
public class SystemBarController {
    private static final int SCRIM_COLOR = Color.argb(0x66, 0, 0, 0);
    private static final int TOP = 1;
    private static final int BOTTOM = 2;

    private final Window window;
    /**
     * There are four slots, so state must be 0 to 3; a higher index throws.
     */
    private final int[] states = new int[4];

    public SystemBarController(Window window) {
        this.window = window;
    }

    public void apply(int state, boolean top, boolean bottom) {
        // Example: state 1 asks for top (1) and state 2 for bottom (2). The union 3 darkens both
        // bars until one of those states is applied with false.
        states[state] = (top ? TOP : 0) | (bottom ? BOTTOM : 0);
        window.setStatusBarColor(hasTopInset() ? SCRIM_COLOR : Color.TRANSPARENT);
        window.setNavigationBarColor(hasBottomInset() ? SCRIM_COLOR : Color.TRANSPARENT);
    }

    public boolean hasTopInset() {
        return (flags() & TOP) != 0;
    }

    public boolean hasBottomInset() {
        return (flags() & BOTTOM) != 0;
    }

    private int flags() {
        int flags = 0;
        for (int state : states) {
            flags |= state;
        }
        return flags;
    }
}
