/*
 * Opens the home activity and finds the privacy note, shown as an AlertDialogFragment tagged
 * YesNoDialog. It checks both how the note looks and how it handles consent. The rendering test
 * draws the permit button into a bitmap using native graphics and samples one pixel. The consent
 * test starts the activity with a dynamic-link intent, confirms that events are held back, clicks
 * permit, and then waits for the queued event to reach Firebase and for DynamicLinkHandler to
 * resolve the link. Events count as sent based on lines under the BGNAnalytics log tag.
 */
package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.syvano.analytics.BGNAnalytics;
import com.valsalor.utils.alertdialog.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import core2.Waits;
import mobi.bgn.launcher.R;

/** The home screen's privacy note: its buttons, and its acceptance as the user's consent to analytics. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyNoteTest {

    private static View note(NexusLauncherActivity home) throws InterruptedException {
        // The result of the wait is ignored. If the dialog never appears, the lookup below returns
        // null and the test fails with a NullPointerException.
        Waits.until(() -> home.getSupportFragmentManager().findFragmentByTag("YesNoDialog") != null);
        return ((AlertDialogFragment) home.getSupportFragmentManager().findFragmentByTag("YesNoDialog"))
                .getDialog().getWindow().getDecorView();
    }

    /** The library logs each event it sends, then each back end it hands it to. */
    private static boolean sent(String event) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BGNAnalytics");
        for (int i = 0; i < logs.size(); i++) {
            // Only the first send of the event is examined, and a Firebase line counts only if it
            // comes at or after that send.
            if (logs.get(i).msg.startsWith("Event sending to analytics with key: " + event + ",")) {
                return logs.subList(i, logs.size()).stream().anyMatch(l -> l.msg.equals("Event sending to firebase."));
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void continueAsFreeShowsItsWhiteLabelOnTheTitleColour() throws Exception {
        View card = note(Robolectric.buildActivity(NexusLauncherActivity.class).setup().get()).findViewById(R.id.permitButton);
        // The button must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        // The sample point is a tenth of the way in and halfway down; on a 200×48 button that is
        // pixel (20, 24), near the left edge and away from the centred label.
        assertEquals(ContextCompat.getColor(card.getContext(), R.color.yes_no_title_background),
                bitmap.getPixel(card.getWidth() / 10, card.getHeight() / 2));
    }

    @Test
    public void acceptingTheNoteSendsTheEventsAndResolvesTheLaunchLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setData(Uri.parse("https://app.page.link/?link=https://example.com/offer/42&utm_campaign=autumn"));
        View note = note(Robolectric.buildActivity(NexusLauncherActivity.class, intent).setup().get());
        assertTrue(Waits.until(BGNAnalytics::isInitialized));

        // Before the note is accepted nothing is sent: the note's view event and the link wait.
        assertFalse(BGNAnalytics.isSdkReady(app));
        // Before acceptance the SDK is not ready, so the note's view event sits queued and is not
        // yet sent.
        assertFalse(sent("launcher_Home_privacy_note_popup_view"));

        // Accepted, the queued event is sent to Firebase and the link is resolved.
        note.findViewById(R.id.permitButton).performClick();
        assertTrue(Waits.until(() -> sent("launcher_Home_privacy_note_popup_view")));
        // deepLinkQueried is static, so the test waits on this class-level flag rather than on the
        // activity.
        assertTrue(Waits.until(() -> DynamicLinkHandler.deepLinkQueried));
        assertEquals("https://example.com/offer/42", DynamicLinkHandler.deepLinkData.getLink().toString());
        assertEquals("autumn", DynamicLinkHandler.deepLinkData.getExtras().getString("utm_campaign"));
    }
}
