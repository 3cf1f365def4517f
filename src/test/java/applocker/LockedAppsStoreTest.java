package applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockedAppsStoreTest {

    private static void inBackground(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.start();
        thread.join();
    }

    @Test
    public void theAppsTheLockerReportsAreLockedInTheDatabaseAndTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> stored = new ArrayList<>();

        // The locker's list arrives on a background thread, as the receiver hands it over.
        inBackground(() -> {
            LockedAppsStore.loadIntoCache(app);
            LockedAppsStore.replaceLockedApps(List.of("com.example.chat", "com.example.gallery"));
            LockedAppsStore.replaceLockedApps(List.of("com.example.chat"));
            stored.addAll(LockedAppsStore.queryLockedApps(true));
        });

        assertEquals(List.of("com.example.chat"), stored);
        assertTrue(LockedAppsStore.isLocked("com.example.chat"));
        assertFalse(LockedAppsStore.isLocked("com.example.gallery"));
    }
}
