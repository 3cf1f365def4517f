/*
 * Robolectric tests for the game folder: opening it lists the games found, tapping a game launches
 * it and closes the folder, icons reach late requesters, and a memory pie is shown. Before each
 * test, setUp resets the game library manager, starts the game service on the application and
 * installs two packages. Racer is installed with true and Notes with false, and only Racer is
 * expected as a game row. Tests open the folder through open(), which keeps the controller so
 * tearDown can destroy the activity before stopping the service. They reach the list through the
 * dialog fragment found by its class-name tag and that dialog's first child fragment.
 */
package com.valsalor.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import app.leftscreen.IconLoader;
import app.model.AppInfo;
import adpopup.DiscoveryPopupFragment;
import az.plainpie.PieView;
import gameservice.GameServiceStandIn;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class GameFolderActivityTest {
    private GameServiceStandIn service;
    /**
     * Set only by open(), so it stays null in a test that never opens the folder, and tearDown
     * skips it then.
     */
    private ActivityController<GameFolderActivity> controller;

    @Before
    public void setUp() throws Exception {
        GameLibraryTestSupport.resetManager();
        // Started before the packages are installed, so the service is running when they appear.
        service = GameServiceStandIn.start(RuntimeEnvironment.getApplication(), 0);
        GameLibraryTestSupport.install("com.example.racer", "Racer", true);
        GameLibraryTestSupport.install("com.example.notes", "Notes", false);
    }

    @After
    public void tearDown() {
        // Destroying stops the dialog's memory timer.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs after the activity is destroyed, so the dialog no longer works against a running
        // service.
        service.stop();
    }

    private GameFolderActivity open() {
        // setup() drives the activity through create, start, resume and visible, so the dialog is
        // already added when it returns.
        controller = Robolectric.buildActivity(GameFolderActivity.class).setup();
        return controller.get();
    }

    private GameFolderDialogFragment dialogOf(GameFolderActivity activity) {
        // Returns null if no fragment carries that tag, and then the callers fail with a
        // NullPointerException rather than an assertion.
        return (GameFolderDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GameFolderDialogFragment.class.getName());
    }

    /** Opens the game folder and returns the row of its first game once the scan has listed it. */
    private View firstGameRow(GameFolderActivity activity) throws InterruptedException {
        // The dialog's first child fragment is taken to be the game list.
        Fragment list = dialogOf(activity).getChildFragmentManager().getFragments().get(0);
        RecyclerView recyclerView = list.requireView().findViewById(R.id.fragment_gamelist_recyclerview);
        // The help row, then the game.
        GameLibraryTestSupport.idleUntil(() -> recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() == 2);
        // A RecyclerView builds no rows until it is measured and laid out; without these two
        // calls, findViewHolderForAdapterPosition returns null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        // Position 1 skips the help row at position 0.
        return recyclerView.findViewHolderForAdapterPosition(1).itemView;
    }

    @Test
    public void theGameFolderListsTheGamesFound() throws Exception {
        GameFolderActivity activity = open();

        View row = firstGameRow(activity);

        assertEquals("Racer", ((TextView) row.findViewById(R.id.game_name)).getText().toString());
    }

    @Test
    public void aGameTappedInTheListStartsTheGameClosesTheFolderAndTheHomeScreenShowsTheGameBoosterPopup() throws Exception {
        // The flag is committed synchronously before the home activity is built, so it is already
        // stored when that activity starts.
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        // The home activity is built and kept alive first, so it can host the popup that appears
        // after the game is tapped.
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        ComponentName racer = new ComponentName("com.example.racer", "com.example.racer.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the activity with a MAIN/LAUNCHER filter lets the package manager resolve
        // Racer's launch component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(racer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(racer, launcher);
        GameFolderActivity activity = open();
        // Clears the starts recorded while the activities were set up, so the next started
        // activity read below is the one the tap caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        firstGameRow(activity).findViewById(R.id.game_icon).performClick();
        // Runs the work the tap posted to the main looper, such as finishing the folder and
        // showing the popup.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(racer, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        Fragment popup = home.getSupportFragmentManager().findFragmentById(R.id.popupContainer);
        assertTrue(popup instanceof DiscoveryPopupFragment);
        assertEquals("Game Booster", ((TextView) popup.requireView().findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void iconsAskedForWhileALaterPassRunsOrAfterThePassesEndAreHandedOver() throws Exception {
        CountDownLatch secondPassStarted = new CountDownLatch(1);
        CountDownLatch releaseSecondPass = new CountDownLatch(1);
        AtomicInteger passes = new AtomicInteger();
        // Each pass asks for the package manager once, at its start; the second one waits there.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public PackageManager getPackageManager() {
                // The first call passes straight through; only the second blocks until the test
                // releases it, holding the second pass open.
                if (passes.incrementAndGet() == 2) {
                    secondPassStarted.countDown();
                    try {
                        releaseSecondPass.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.getPackageManager();
            }
        };
        // Red icons are registered for both packages so each load yields a non-null drawable.
        for (String packageName : List.of("com.example.notes", "com.example.racer")) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.RED));
        }
        // The list's first icons, then a game the scan added while they load.
        IconLoader loader = new IconLoader(context, new ArrayList<>(List.of(new AppInfo("com.example.notes"))));
        // Starts a second pass for Racer while the first pass, for Notes, may still be running.
        loader.requestIcons(List.of(new AppInfo("com.example.racer")));
        // Waiting here guarantees the request below is made while the second pass is still
        // blocked.
        assertTrue(secondPassStarted.await(10, TimeUnit.SECONDS));
        Drawable[] handed = new Drawable[2];

        // Racer's icon is not ready yet, so the callback can only fire once the released pass
        // hands the icon over.
        loader.loadIconInto("com.example.racer", (packageName, icon) -> handed[0] = icon);
        releaseSecondPass.countDown();
        GameLibraryTestSupport.idleUntil(() -> handed[0] != null);
        // Off the main thread a loader loads at once, so its only pass has ended when it is built.
        IconLoader[] built = new IconLoader[1];
        Thread thread = new Thread(() -> built[0] = new IconLoader(context, new ArrayList<>(List.of(new AppInfo("com.example.notes")))));
        thread.start();
        // join makes built[0] visible to this thread and guarantees the constructor, with its
        // pass, has returned.
        thread.join();
        built[0].loadIconInto("com.example.notes", (packageName, icon) -> handed[1] = icon);

        // There is no idling between the request and this check, so the icon must be handed over
        // inside loadIconInto.
        assertNotNull(handed[1]);
    }

    @Test
    public void theFolderDialogShowsTheShareOfMemoryInUseOnItsPie() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns MiB into bytes: 4096 MiB in total and 2096 MiB free, which leaves
        // 2000 MiB in use.
        memoryInfo.totalMem = 4096L << 20;
        memoryInfo.availMem = 2096L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
        GameFolderActivity activity = open();
        // The pie lives in the dialog's own view, not in the list fragment.
        PieView pie = dialogOf(activity).requireView().findViewById(R.id.pieView);
        // The text is read through reflection with access checks turned off, since it is a
        // declared field of PieView rather than something read through a call.
        Field innerText = PieView.class.getDeclaredField("innerText");
        innerText.setAccessible(true);

        // 2000 MB in use of 4 GiB, counted in hundreds of MiB (40).
        GameLibraryTestSupport.idleUntil(() -> {
            try {
                // The exact share, 2000/4096, is about 48.8%, so only the rounding to hundreds of
                // MiB gives 20/40, which is 50%.
                return "50%".equals(innerText.get(pie));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
