/*
 * Drives the game folder screen under Robolectric. Each test resets the library manager, starts a
 * GameServiceStandIn and installs two packages, one marked as a game and one not, then opens
 * GameFolderActivity through a controller kept in a field so tearDown can take it down. The dialog
 * fragment is found by its class-name tag, and its first child fragment holds the list that the
 * scan fills. firstGameRow waits on that list, then forces a layout so a row exists to read or
 * tap. Tests check the listed label, what a tap on a game starts and finishes, and the text on the
 * memory pie.
 */
package com.valsalor.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import adpopup.DiscoveryPopupFragment;
import az.plainpie.PieView;
import gameservice.GameServiceStandIn;
import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class GameFolderActivityTest {
    /**
     * A new instance per test; tearDown stops it only after the activity has been destroyed.
     */
    private GameServiceStandIn service;
    /**
     * Set only by open, so tearDown checks it for null before walking the lifecycle back.
     */
    private ActivityController<GameFolderActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity opens, or a manager left over from an earlier test would
        // serve this one.
        GameLibraryTestSupport.resetManager();
        service = GameServiceStandIn.start(RuntimeEnvironment.getApplication(), 0);
        // Racer is installed with the game category and Notes without it, so a finished scan lists
        // exactly one game; firstGameRow relies on that count.
        GameLibraryTestSupport.install("com.example.racer", "Racer", true);
        GameLibraryTestSupport.install("com.example.notes", "Notes", false);
    }

    @After
    public void tearDown() {
        // Destroying stops the dialog's memory timer.
        if (controller != null) {
            // Pause, stop and destroy are called in that order, as the controller expects for a
            // resumed activity.
            controller.pause().stop().destroy();
        }
        service.stop();
    }

    private GameFolderActivity open() {
        // setup drives the activity through create, start and resume, so tests can read the dialog
        // right after this returns.
        controller = Robolectric.buildActivity(GameFolderActivity.class).setup();
        return controller.get();
    }

    private GameFolderDialogFragment dialogOf(GameFolderActivity activity) {
        // Returns null when no fragment carries that tag; callers dereference the result at once,
        // so a dialog added under another tag fails with a NullPointerException.
        return (GameFolderDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GameFolderDialogFragment.class.getName());
    }

    /** Opens the game folder and returns the row of its first game once the scan has listed it. */
    private View firstGameRow(GameFolderActivity activity) throws InterruptedException {
        // Takes the dialog's first child fragment as the list; a different child order would make
        // the recyclerview lookup fail.
        Fragment list = dialogOf(activity).getChildFragmentManager().getFragments().get(0);
        RecyclerView recyclerView = list.requireView().findViewById(R.id.fragment_gamelist_recyclerview);
        // The help row, then the game.
        GameLibraryTestSupport.idleUntil(() -> recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() == 2);
        // findViewHolderForAdapterPosition only sees holders bound during a layout pass, so the
        // list is measured and laid out at a fixed 1080 by 1920 before position 1 is read.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        return recyclerView.findViewHolderForAdapterPosition(1).itemView;
    }

    @Test
    public void theGameFolderListsTheGamesFound() throws Exception {
        GameFolderActivity activity = open();

        View row = firstGameRow(activity);

        // The text comes from the label that install stores as nonLocalizedLabel.
        assertEquals("Racer", ((TextView) row.findViewById(R.id.game_name)).getText().toString());
    }

    @Test
    public void aGameTappedInTheListStartsTheGameClosesTheFolderAndTheHomeScreenShowsTheGameBoosterPopup() throws Exception {
        // Stored with commit, which writes synchronously, so the value is in place when the home
        // activity is created on the next line.
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        // The home activity is built first and kept, because the popup asserted at the end must
        // appear in its popupContainer.
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        ComponentName racer = new ComponentName("com.example.racer", "com.example.racer.Main");
        // A MAIN plus LAUNCHER filter on com.example.racer.Main lets a launcher query for the
        // racer package resolve to the component the test expects to start.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(racer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(racer, launcher);
        GameFolderActivity activity = open();
        // Drops activities started while the home screen and the folder were built, so
        // getNextStartedActivity below returns the first one started by the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // The tap goes to the row's game_icon view, and idling the main looper then runs whatever
        // the click posted before the assertions.
        firstGameRow(activity).findViewById(R.id.game_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(racer, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        // isFinishing is checked rather than a destroyed state, because finish was called but the
        // controller has not walked the activity through destroy.
        assertTrue(activity.isFinishing());
        // The popup is looked up on the home activity, not on the folder, by its container id.
        Fragment popup = home.getSupportFragmentManager().findFragmentById(R.id.popupContainer);
        assertTrue(popup instanceof DiscoveryPopupFragment);
        assertEquals("Game Booster", ((TextView) popup.requireView().findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void theFolderDialogShowsTheShareOfMemoryInUseOnItsPie() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 1,048,576, turning MiB counts into bytes: 4096 MiB
        // total and 2096 MiB free, so 2000 MiB in use.
        memoryInfo.totalMem = 4096L << 20;
        memoryInfo.availMem = 2096L << 20;
        // The shadow ActivityManager hands this MemoryInfo to getMemoryInfo callers, so it must be
        // set before open.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
        GameFolderActivity activity = open();
        PieView pie = dialogOf(activity).requireView().findViewById(R.id.pieView);
        // PieView keeps its text in the private field innerText, read here by reflection; renaming
        // that field makes getDeclaredField throw NoSuchFieldException.
        Field innerText = PieView.class.getDeclaredField("innerText");
        innerText.setAccessible(true);

        // 2000 MB in use of 4 GiB, counted in hundreds of MiB (40).
        GameLibraryTestSupport.idleUntil(() -> {
            try {
                return "50%".equals(innerText.get(pie));
            } catch (IllegalAccessException e) {
                // The lambda may not throw a checked exception, so a failed reflective read
                // surfaces as a test failure.
                throw new AssertionError(e);
            }
        });
    }
}
