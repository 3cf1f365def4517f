/*
 * Robolectric tests for BGNRateDialog shown over HostActivity. A listener appends the name of each
 * callback to answers, so a test can assert both which callbacks fired and their order. Each test
 * shows the dialog with showSafely and idles the main looper so the fragment is added. It then
 * clicks one view of the dialog, idles again and checks the recorded sequence along with the
 * result the click left on the host.
 */
package core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvano.core.rate.BGNRateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.listener.RateListener;
import mobi.bgn.launcher.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * Starts empty in every test, because JUnit creates a new instance of the class for each test
     * method.
     */
    private final List<String> answers = new ArrayList<>();

    private final RateListener listener = new RateListener() {
        @Override public void onRateClicked() { answers.add("rate"); }
        @Override public void onRateHandled() { answers.add("handled"); }
        @Override public void onStoreOpenFailed() { answers.add("failed"); }
        @Override public void onLaterClicked() { answers.add("later"); }
        @Override public void onCancelled() { answers.add("cancelled"); }
        @Override public void onDismiss() { answers.add("dismiss"); }
        @Override public void onBackgroundClicked() { answers.add("background"); }
    };

    @Test
    public void theDialogShowsAndTheRateAnswerOpensTheStore() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        BGNRateDialog dialog = new BGNRateDialog().setListener(listener);
        assertTrue(dialog.showSafely(activity.getSupportFragmentManager()));
        // The fragment work is posted to the main looper, so it runs only here; isAdded is checked
        // after it.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isAdded());

        dialog.requireView().findViewById(R.id.o).performClick();
        ShadowLooper.idleMainLooper();

        // The order matters: rate, then handled, then dismiss.
        assertEquals(List.of("rate", "handled", "dismiss"), answers);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link is built from the host's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void theLaterAnswerClosesTheDialogAndKeepsTheHostsBackStack() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        // The host has gone on to a page of its own.
        manager.beginTransaction().add(new Fragment(), "page").addToBackStack("page").commit();
        BGNRateDialog dialog = new BGNRateDialog().setListener(listener);
        assertTrue(dialog.showSafely(manager));
        ShadowLooper.idleMainLooper();

        dialog.requireView().findViewById(R.id.p).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("later", "dismiss"), answers);
        // One entry remains, so closing the dialog popped nothing from the host's back stack.
        assertEquals(1, manager.getBackStackEntryCount());
    }
}
