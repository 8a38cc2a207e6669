/*
 * Drives NotificationHelper.showNotification against Robolectric's NotificationManager shadow and
 * reads the notifications back by message id. The first test checks that a message with 1 as its
 * third constructor argument is posted with the push icon, its title and a click intent for
 * LanveriaNotificationClickService carrying the message. It also checks that a message with 2
 * there is not posted. The second test checks that each posted notification's click intent keeps
 * its own message.
 */
package com.lanveria.android.push.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaNotificationClickService;
import com.lanveria.enginelnbenxiqp.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void textMessageIsShownWithPushIconAndRaisesBadgeCountOtherTypesAreNot() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // MESSAGE_COUNT is static and keeps its value between tests, so the check is on the rise
        // from this value, not on a fixed number.
        int count = NotificationHelper.MESSAGE_COUNT;

        NotificationHelper.showNotification(app, new LanveriaPushMessage(5, "1001", 1, "Hi", "Hello", "", "", "now", ""));
        NotificationHelper.showNotification(app, new LanveriaPushMessage(6, "1001", 2, "Pic", "x", "", "", "now", ""));

        Notification shown = shadowOf(manager).getNotification(5);
        assertEquals(R.drawable.lanveria_push_icon, shown.getSmallIcon().getResId());
        assertEquals("Hi", shadowOf(shown).getContentTitle());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LanveriaNotificationClickService.class.getName(), click.getComponent().getClassName());
        assertEquals(5, ((LanveriaPushMessage) click.getParcelableExtra("message")).getMsgid());
        assertNull(shadowOf(manager).getNotification(6));
        // Only one of the two calls is counted, because message 5 was posted and message 6 was
        // not.
        assertEquals(count + 1, NotificationHelper.MESSAGE_COUNT);
    }

    @Test
    public void eachNotificationDeliversItsOwnMessage() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationHelper.showNotification(app, new LanveriaPushMessage(5, "1001", 1, "Old", "a", "", "", "now", ""));
        NotificationHelper.showNotification(app, new LanveriaPushMessage(7, "1001", 1, "New", "b", "", "", "now", ""));

        // Checking id 5 as well as 7 catches a click intent that is shared by both notifications
        // and carries only the later message.
        for (int id : new int[] {5, 7}) {
            Intent click = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
            assertEquals(id, ((LanveriaPushMessage) click.getParcelableExtra("message")).getMsgid());
        }
    }
}
