/*
 * Writes junk files under Robolectric's external storage, opens CleanStorageActivity from its
 * shortcut intent, and waits for the scan's progress bar to reach 100. One test cleans the found
 * files and checks both the freed total and that the files are gone. The other scans empty storage
 * and checks the empty message and the disabled clean button. setUp grants the storage permission,
 * initialises LibraryBootstrap, and sets storage_permission_asked before any activity starts.
 */
package com.valsalor.cleanstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import bootstrap.LibraryBootstrap;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class CleanStorageActivityTest {
    private File storage;

    /**
     * Writes size zero bytes, creating missing parent folders first, and returns the file so the
     * test can later check that it was deleted.
     */
    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LibraryBootstrap.initialize(app);
        LibraryBootstrap.setFlag("storage_permission_asked", true);
        storage = Environment.getExternalStorageDirectory();
    }

    /** Runs the scan stages (background tasks chained through the main thread) until the result shows. */
    private CleanStorageActivity scan() throws Exception {
        // Started from its home-screen shortcut, which any launcher may hold: the screen is exported.
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), CleanStorageActivity.class).putExtra("shortcut_clicked", true);
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(shortcut.getComponent(), 0).exported);
        CleanStorageActivity activity = Robolectric.buildActivity(CleanStorageActivity.class, shortcut).setup().get();
        ProgressBar progress = activity.findViewById(R.id.storageSearchProgress_cleanStorage_PB);
        // 6000 rounds of a 10 ms sleep followed by an idle cap the wait near 60 s. The idle lets
        // results posted to the main thread move the bar forward.
        for (int i = 0; i < 6000 && progress.getProgress() < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the scan never reached 100 within the cap.
        assertEquals(100, progress.getProgress());
        return activity;
    }

    private static String text(CleanStorageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scansJunkByCategoryCleansItAndShowsWhatWasFreed() throws Exception {
        File cache = write(new File(storage, "Android/data/com.example.game/cache/img.bin"), 3000);
        File apk = write(new File(storage, "Download/old.apk"), 5000);
        File log = write(new File(storage, "Documents/trace.log"), 1000);

        CleanStorageActivity activity = scan();
        assertEquals("Can Be Erased", text(activity, R.id.canErase_storageclean_TV));
        assertTrue(text(activity, R.id.selectedCleanStorage_storageclean_TV).startsWith("Selected: "));

        activity.findViewById(R.id.clearStorage_storageclean_LL).performClick();
        // Cleaning also runs asynchronously; the loop stops once the label ends with "freed", or
        // after about 60 s.
        for (int i = 0; i < 6000 && !text(activity, R.id.selectedCleanStorage_storageclean_TV).endsWith("freed"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("8.8 KB freed", text(activity, R.id.selectedCleanStorage_storageclean_TV));
        // All three paths (an app cache, a downloaded apk and a log file) must be deleted by the
        // clean.
        assertFalse(cache.exists());
        assertFalse(apk.exists());
        assertFalse(log.exists());
    }

    @Test
    public void saysSoWhenNothingIsFoundOnceTheSearchEnds() throws Exception {
        CleanStorageActivity activity = scan();
        View searching = activity.findViewById(R.id.progressBarCleanstorageLayout);
        // The search layout hides separately from the bar reaching 100, so the test waits for it a
        // second time.
        for (int i = 0; i < 6000 && searching.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.GONE, searching.getVisibility());
        assertEquals("No junk found", text(activity, R.id.selectedCleanStorage_storageclean_TV));
        // With nothing found, the clean button is disabled, so clicking it cannot start a clean.
        assertFalse(activity.findViewById(R.id.clearStorage_storageclean_LL).isEnabled());
    }
}
