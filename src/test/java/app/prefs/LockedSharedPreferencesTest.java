/*
 * Tests LockedSharedPreferences opened under the app's default preference name. A commit from a
 * worker thread must reach both the in-memory view and the backing file, and must call the
 * listeners registered for that name. A commit on the main thread returns false and keeps the
 * value in memory only. Removals and clear report null values to listeners. With a null context, a
 * default instance still holds values in memory. Before each test, the same two init calls run.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LockedSharedPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package name plus "_preferences" is the name both addListener and file() use, so
     * listeners and file reads target the same preferences.
     */
    private final String name = app.getPackageName() + "_preferences";

    @Before
    public void startAsTheApplicationDoes() {
        LockedSharedPreferences.initLocksDir(app);
        ArgumentChecks.init(app);
    }

    private SharedPreferences file() {
        // Reads through the base context, apart from the LockedSharedPreferences instance. The
        // main-thread test shows this view can lack a value that the instance holds in memory.
        return app.getBaseContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void commitOffTheMainThreadWritesTheFileAndTellsListeners() throws Exception {
        SharedPreferences prefs = LockedSharedPreferences.open(app);
        List<String> changed = new ArrayList<>();
        // Each change reaches the listener as a key and value, so the two puts below are expected
        // as "theme=dark" and "runs=3".
        LockedSharedPreferences.addListener(name, change -> changed.add(change.getKey() + "=" + change.getValue()));
        AtomicBoolean committed = new AtomicBoolean();

        // Robolectric runs tests on the main thread, so the commit moves to a new thread to take
        // the off-main path. If join times out, committed stays false and the next assertion
        // fails.
        Thread writer = new Thread(() -> committed.set(prefs.edit().putString("theme", "dark").putInt("runs", 3).commit()));
        writer.start();
        writer.join(60_000);

        assertTrue(committed.get());
        assertEquals("dark", prefs.getString("theme", null));
        assertEquals("dark", file().getString("theme", null));
        assertEquals(3, file().getInt("runs", 0));
        assertTrue(changed.contains("theme=dark"));
        assertTrue(changed.contains("runs=3"));
    }

    @Test
    public void commitOnTheMainThreadKeepsTheValueInMemoryOnly() {
        SharedPreferences prefs = LockedSharedPreferences.open(app);

        // The main-thread commit returns false, yet the next read still sees true, and the file
        // lacks the key.
        assertFalse(prefs.edit().putBoolean("premium_seen", true).commit());

        assertTrue(prefs.getBoolean("premium_seen", false));
        assertFalse(file().contains("premium_seen"));
    }

    @Test
    public void removeAndClearDropValuesAndReportThemAsNull() throws Exception {
        SharedPreferences prefs = LockedSharedPreferences.open(app);
        List<Object> values = new ArrayList<>();
        LockedSharedPreferences.addListener(name, change -> values.add(change.getValue()));

        Thread writer = new Thread(() -> {
            // Runs three commits in order: put a and b, remove a, then clear. Exactly two null
            // values reach the listener: one for a on remove and one for b on clear. So clear
            // reports only keys still present.
            prefs.edit().putString("a", "1").putString("b", "2").commit();
            prefs.edit().remove("a").commit();
            prefs.edit().clear().commit();
        });
        writer.start();
        writer.join(60_000);

        assertNull(prefs.getString("a", null));
        assertNull(prefs.getString("b", null));
        assertFalse(file().contains("b"));
        assertEquals(2L, values.stream().filter(v -> v == null).count());
    }

    @Test
    public void withoutAContextTheDefaultPreferencesLiveInMemory() {
        // A null context still yields a working instance, and apply() makes the value readable at
        // once.
        SharedPreferences prefs = LockedSharedPreferences.getDefault(null);
        prefs.edit().putLong("first_start", 42L).apply();
        assertEquals(42L, prefs.getLong("first_start", 0L));
    }
}
