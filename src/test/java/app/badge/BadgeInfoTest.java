package app.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.BadgeKey;
import app.notification.NotificationKey;

@RunWith(RobolectricTestRunner.class)
public class BadgeInfoTest {

    private static StatusBarNotification post(String pkg, int id, int number) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setNumber(number)
                .build();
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
        assertEquals(4, mail.getCount());
        assertEquals(5, chats.getCount());

        // The same notification again with a new number replaces its count.
        StatusBarNotification mail1Updated = post("com.example.mail", 1, 6);
        assertTrue(mail.putItem(NotificationKey.fromNotification(mail1Updated)));
        assertFalse(mail.putItem(NotificationKey.fromNotification(mail1Updated)));
        assertEquals(7, mail.getCount());

        assertTrue(mail.removeItem(NotificationKey.fromNotification(mail1Updated)));
        assertTrue(mail.removeItem(NotificationKey.fromNotification(mail2)));
        assertEquals(0, mail.getCount());
        assertTrue(mail.getItems().isEmpty());
        assertEquals(5, chats.getCount());
    }
}
