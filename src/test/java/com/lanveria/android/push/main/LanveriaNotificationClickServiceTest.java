/*
 * Checks a notification click while the game's activity is on top. Handling the click intent
 * resets the message count to zero and starts the game activity with the message as text. It also
 * asks the push service for action 109, which sends a read report the server records for msgid 21.
 */
package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import com.lanveria.android.push.PushTestBase;
import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class LanveriaNotificationClickServiceTest extends PushTestBase {

    @Test
    public void clickResetsBadgeOpensLauncherAndSendsReadReport() {
        LanveriaPushService service = startLoggedIn();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "com.lanveria.enginelnbenxiqp.main.Game");
        // This task list puts the game's activity on top.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // The count starts at 3 so that the reset to 0 is visible.
        NotificationHelper.MESSAGE_COUNT = 3;
        LanveriaPushMessage message = new LanveriaPushMessage(21, "1001", 1, "Hi", "Hello", "", "", "now", "");

        Robolectric.buildIntentService(LanveriaNotificationClickService.class,
                new Intent().putExtra("message", message)).create().handleIntent();

        assertEquals(0, NotificationHelper.MESSAGE_COUNT);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lanveria.enginelnbenxiqp.main.Game", launched.getComponent().getClassName());
        assertEquals(message.toString(), launched.getStringExtra("message"));
        // The 109 command is handed to the running service by hand as start id 2. Its report then
        // reaches the server.
        service.onStartCommand(awaitStartedService(i -> i.getIntExtra("startServiceAction", 0) == 109), 0, 2);
        await("read report", () -> server.reads.contains(21L));
    }
}
