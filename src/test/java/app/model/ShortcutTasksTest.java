/*
 * Tests PackageUpdateTask and UserUnlockTask directly against a GameLibrary model, then checks the
 * full path in which a broadcast or a LauncherApps change makes the home activity recount
 * shortcuts. The callbacks record what a task binds: changed items and removed items go into
 * lists, and counts are ignored. run() initialises a task with fresh helpers and the model, runs
 * it on the test thread, then idles the main looper so anything posted there reaches the lists
 * before the assertions.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.android.launcher3.b_2;
import com.android.launcher3.d0_2;
import com.android.launcher3.m1_2;
import com.android.launcher3.r1_2;
import com.android.launcher3.y_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.common.ComponentUserKey;
import app.shortcuts.ShortcutRecord;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserHandle user = Process.myUserHandle();
    /**
     * Filled in bind order. JUnit makes a new test instance per test, so both lists start empty
     * each time.
     */
    private final List<y_2> removed = new ArrayList<>();
    private final List<m1_2> changed = new ArrayList<>();

    private final LoaderTask.Callbacks callbacks = new LoaderTask.Callbacks() {
        @Override
        public void bindShortcutsChanged(ArrayList<m1_2> updated, UserHandle u) {
            changed.addAll(updated);
        }

        @Override
        public void bindItemsRemoved(ArrayList<y_2> items) {
            removed.addAll(items);
        }

        @Override
        public void bindShortcutCounts(HashMap<ComponentUserKey, Integer> counts) {
        }
    };

    /**
     * The stored title is "old " plus the id, with a null activity. A changed title therefore
     * proves the task refreshed the item. The item is added to model.items so the task can find
     * it.
     */
    private m1_2 placed(GameLibrary model, String pkg, String id) {
        m1_2 item = new m1_2();
        item.t(new ShortcutRecord(pkg, id, user, "old " + id, null, true), app);
        model.items.add(item);
        return item;
    }

    private void run(LoaderTask task, GameLibrary model) {
        // init must come before run, because it hands the task the model and the callbacks it
        // binds to.
        task.init(new d0_2(app), model, new b_2(), callbacks);
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packageUpdateRefreshesValidShortcutsAndRemovesTheOthers() {
        GameLibrary model = new GameLibrary();
        m1_2 compose = placed(model, "com.example.mail", "compose");
        m1_2 inbox = placed(model, "com.example.mail", "inbox");
        ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");

        // Both records share one package and the main activity. compose carries the new label
        // "Write" and a true last flag, while inbox carries false.
        run(new PackageUpdateTask("com.example.mail", Arrays.asList(
                new ShortcutRecord("com.example.mail", "compose", user, "Write", main, true),
                new ShortcutRecord("com.example.mail", "inbox", user, "Inbox", main, false)),
                user, true), model);

        assertEquals("Write", compose.title);
        // Only compose is reported as changed; inbox is not, because it is removed instead.
        assertEquals(Arrays.asList(compose), changed);
        // Every key came back from the store, yet the disabled one still goes.
        assertEquals(Arrays.asList(inbox), removed);
        assertEquals(Arrays.<y_2>asList(compose), model.items);
        // The count map holds 1 for (main, user), so only the surviving shortcut is counted.
        assertEquals(Integer.valueOf(1), model.widgetsByKey.get(new ComponentUserKey(main, user)));
    }

    @Test
    public void userUnlockReloadsShortcutsAndLockMarksThem() throws Exception {
        GameLibrary model = new GameLibrary();
        // Both items belong to this app's package, but only "home" is published as a dynamic
        // shortcut, so "work" has no backing shortcut.
        m1_2 kept = placed(model, app.getPackageName(), "home");
        m1_2 gone = placed(model, app.getPackageName(), "work");
        LauncherApps launcherApps = (LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(
                app, "home")
                .setShortLabel("Home")
                .setIntent(new Intent(Intent.ACTION_VIEW))
                .build());
        UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);

        // While the user is locked, both items end up with the 0x20 bit of u set.
        shadowOf(um).setUserState(user, ShadowUserManager.UserState.STATE_RUNNING_LOCKED);
        run(new UserUnlockTask(user), model);
        assertTrue((kept.u & 0x20) != 0);
        assertTrue((gone.u & 0x20) != 0);

        shadowOf(um).setUserState(user, ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        run(new UserUnlockTask(user), model);
        // Once unlocked, the kept item's 0x20 bit is cleared and its title is taken from the short
        // label "Home".
        assertFalse((kept.u & 0x20) != 0);
        assertEquals("Home", kept.title);
        assertEquals(Arrays.<y_2>asList(kept), model.items);
        // The removed list spans both runs and holds only "gone", so the locked run removed
        // nothing.
        assertEquals(Arrays.<y_2>asList(gone), removed);
    }

    /**
     * Sets the activity, so the home screen files the shortcut's count under that component.
     */
    private ShortcutInfo shortcut(String id, ComponentName activity) {
        return new ShortcutInfo.Builder(app, id).setShortLabel(id).setActivity(activity)
                .setIntent(new Intent(Intent.ACTION_VIEW)).build();
    }

    /** The tasks run on the launcher's thread; waits for the count they bind to the home screen. */
    private static void awaitCount(NexusLauncherActivity home, ComponentName activity, UserHandle user, int count)
            throws InterruptedException {
        // Polls up to 1200 times at 50 ms, about 60 seconds, idling the main looper each round so
        // bound results are applied.
        for (int i = 0; i < 1200 && home.getShortcutCount(activity, user) != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, home.getShortcutCount(activity, user));
    }

    @Test
    public void theHomeScreenCountsShortcutsWhenAUserUnlocksAndAPackageChanges() throws Exception {
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        LauncherApps launcherApps = (LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        ComponentName main = new ComponentName(app, "Main");
        shadowOf(launcherApps).addDynamicShortcut(shortcut("home", main));

        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setUserState(user, ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        // The user is marked unlocked before the broadcast is sent. The broadcast names that user
        // in EXTRA_USER, and one shortcut must then be counted.
        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_UNLOCKED).putExtra(Intent.EXTRA_USER, user));
        awaitCount(home, main, user, 1);

        shadowOf(launcherApps).addDynamicShortcut(shortcut("work", main));
        // The second shortcut is added first, then the package-added notice triggers the recount,
        // which must reach 2.
        shadowOf(launcherApps).notifyPackageAdded(app.getPackageName());
        awaitCount(home, main, user, 2);
    }
}
