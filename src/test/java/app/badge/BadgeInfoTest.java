/*
 * Tests badge counting in two ways. Directly on BadgeInfo, it sums notification numbers per app,
 * replaces a count on update and handles removal. End to end, a notification posted to the
 * launcher's NotificationListener makes the app's drawer icon draw one extra bitmap until the
 * notification is removed. post builds each notification with the app as package, the process's
 * own uid and user, and a chosen number.
 */
package app.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.android.launcher3.allapps.AllAppsContainerView;
import com.android.launcher3.notification.NotificationListener;
import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.google.android.apps.nexuslauncher.qsb.AllAppsSearchTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.common.BadgeKey;
import app.notification.NotificationKey;

@RunWith(RobolectricTestRunner.class)
public class BadgeInfoTest {

    private static StatusBarNotification post(String pkg, int id, int number) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setNumber(number)
                .build();
        // The number given to setNumber is what the badge counts, and the id tells apart
        // notifications of the same package.
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0L);
    }

    @Test
    public void countsNotificationsPerAppAndClears() {
        StatusBarNotification mail1 = post("com.example.mail", 1, 3);
        StatusBarNotification mail2 = post("com.example.mail", 2, 0);
        StatusBarNotification chat = post("com.example.chat", 1, 5);
        BadgeInfo mail = new BadgeInfo(BadgeKey.fromNotification(mail1));
        BadgeInfo chats = new BadgeInfo(BadgeKey.fromNotification(chat));

        assertTrue(mail.putItem(NotificationKey.fromNotification(mail1)));
        assertTrue(mail.putItem(NotificationKey.fromNotification(mail2)));
        assertTrue(chats.putItem(NotificationKey.fromNotification(chat)));
        // Mail's numbers 3 and 0 give 4, because a notification numbered 0 still adds one; after
        // the update, 6 and 0 give 7.
        assertEquals(4, mail.getCount());
        assertEquals(5, chats.getCount());

        // The same notification again with a new number replaces its count.
        StatusBarNotification mail1Updated = post("com.example.mail", 1, 6);
        assertTrue(mail.putItem(NotificationKey.fromNotification(mail1Updated)));
        // Putting an identical key again returns false, since nothing changed.
        assertFalse(mail.putItem(NotificationKey.fromNotification(mail1Updated)));
        assertEquals(7, mail.getCount());

        assertTrue(mail.removeItem(NotificationKey.fromNotification(mail1Updated)));
        assertTrue(mail.removeItem(NotificationKey.fromNotification(mail2)));
        assertEquals(0, mail.getCount());
        assertTrue(mail.getItems().isEmpty());
        // Chat's badge is a separate object and is untouched by mail's changes.
        assertEquals(5, chats.getCount());
    }

    /** How many bitmaps the view draws: the drawer's label draws none but the badge. */
    private static int bitmapsDrawn(View view) {
        // Only the four-argument drawBitmap is counted, and the canvas draws nothing; other
        // drawBitmap overloads go uncounted.
        int[] drawn = {0};
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0]++;
            }
        });
        return drawn[0];
    }

    @Test
    @Config(shadows = AllAppsSearchTest.PlainWallpaperManager.class)
    public void aPostedNotificationBadgesItsAppInTheDrawerUntilRemoved() throws Exception {
        // The package is installed before the launcher starts, so the drawer's first entry is this
        // app.
        AllAppsSearchTest.install(RuntimeEnvironment.getApplication(), "com.example.badged", "Badged");
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        AllAppsContainerView drawer = home.getAppsView();
        // The drawer is shown so that its icons can be drawn and checked.
        drawer.setVisibility(View.VISIBLE);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification mail = post("com.example.badged", 1, 2);

        listener.onNotificationPosted(mail);
        // Badge updates reach the drawer through the main looper, so the looper is idled before
        // each check.
        shadowOf(Looper.getMainLooper()).idle();
        // The icon draws one bitmap while the notification is present and none after it is
        // removed.
        assertEquals(1, bitmapsDrawn(drawer.getActiveRecyclerView().getChildAt(0)));

        listener.onNotificationRemoved(mail);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bitmapsDrawn(drawer.getActiveRecyclerView().getChildAt(0)));
    }
}
