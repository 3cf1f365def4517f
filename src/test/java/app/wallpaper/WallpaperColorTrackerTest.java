/*
 * Checks how the wallpaper colour tracker returned by getInstance routes colour changes. A home
 * wallpaper change that keeps the dark-text and dark-theme hints reaches listeners and updates the
 * secondary colour. A change for the other wallpaper is ignored. A change that flips the theme
 * hint calls only the target. The listener and target are cleared in finally because the same
 * tracker instance can outlive this test.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.android.launcher3.compat.WallpaperColorsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperColorTrackerTest {

    @Test
    public void colourChangeReachesListeners() {
        WallpaperColorTracker tracker = WallpaperColorTracker.getInstance(RuntimeEnvironment.getApplication());
        List<Integer> seen = new ArrayList<>();
        WallpaperColorTracker.ColorListener listener = t -> seen.add(t.getPrimaryColor());
        tracker.addListener(listener);
        try {
            boolean darkText = tracker.isDarkTextSupported();
            boolean darkTheme = tracker.isDarkThemeSupported();
            // Rebuilds the tracker's current hints, with bit 1 for dark text and bit 2 for dark
            // theme. For example, dark text without a dark theme gives 1, so the first two changes
            // alter colours but not the theme.
            int hints = (darkText ? 1 : 0) | (darkTheme ? 2 : 0);

            // The second argument selects which wallpaper changed. Only changes passed with 1
            // reach the listener in this test.
            tracker.onColorsChanged(new WallpaperColorsCompat(Color.RED, Color.BLUE, hints), 1);
            // Lock screen wallpaper changes are not the launcher's.
            tracker.onColorsChanged(new WallpaperColorsCompat(Color.GREEN, 0, hints), 2);

            assertEquals(1, seen.size());
            assertEquals(Color.RED, (int) seen.get(0));
            assertEquals(Color.BLUE, tracker.getSecondaryColor());

            // A new theme goes to the target (which restarts the launcher), not the listeners.
            boolean[] targetCalled = {false};
            tracker.setTarget(() -> targetCalled[0] = true);
            // hints ^ 2 flips only the dark-theme bit, so 1 becomes 3 and 3 becomes 1. The tracker
            // handles this as a theme change, not a colour change.
            tracker.onColorsChanged(new WallpaperColorsCompat(Color.BLACK, 0, hints ^ 2), 1);
            assertTrue(targetCalled[0]);
            assertEquals(1, seen.size());
        } finally {
            tracker.removeListener(listener);
            tracker.setTarget(null);
        }
    }
}
