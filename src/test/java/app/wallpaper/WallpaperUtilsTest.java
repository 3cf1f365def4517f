/*
 * Verifies that when the platform reports no wallpaper colours, the launcher derives its text
 * hints from the wallpaper image itself. The shadow replaces the wallpaper service: it reports
 * null colours, a fixed id, and a plain white PNG as the wallpaper file. The test then starts the
 * full home activity and reads the tracker that the activity fed. A white picture must yield
 * dark-text support without a dark theme.
 */
package app.wallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperUtilsTest.WhiteWallpaper.class)
public class WallpaperUtilsTest {

    /** The device's wallpaper service: a white picture and, as before Android 8.1, no colours of its own. */
    @Implements(WallpaperManager.class)
    public static class WhiteWallpaper {
        @Implementation
        protected WallpaperColors getWallpaperColors(int which) {
            // Null colours leave the launcher with the image file as its only source of colour.
            return null;
        }

        @Implementation
        protected int getWallpaperId(int which) {
            // Returns the same id on every call, so the wallpaper appears unchanged between reads.
            return 1;
        }

        @Implementation
        protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException {
            // Writes a fresh 64 by 64 all-white PNG to a new temp file on each call and returns a
            // read-only descriptor. Every read therefore decodes the same image.
            Bitmap white = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            File file = File.createTempFile("wallpaper", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                white.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void theHomeScreenTakesDarkTextFromALightWallpapersPalette() {
        // The flag is committed synchronously, so it is in place before the activity's setup reads
        // it.
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        WallpaperColorTracker colors = WallpaperColorTracker.getInstance(home);
        // A white image is light, so dark text is supported, but it does not call for a dark
        // theme.
        assertTrue(colors.isDarkTextSupported());
        assertFalse(colors.isDarkThemeSupported());
    }
}
