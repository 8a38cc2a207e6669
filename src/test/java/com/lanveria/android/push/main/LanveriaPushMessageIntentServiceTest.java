package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.PushConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanveriaPushMessageIntentServiceTest {

    /** The app's message service, as godsdk's LanveriaPushService extends the base. */
    public static class AppMessageService extends LanveriaPushMessageIntentService {
        static final List<String> calls = new ArrayList<>();

        @Override
        public void onRegistSucceed(Context content) {
            calls.add("succeed");
        }

        @Override
        public void onRegistFailed(Context content) {
            calls.add("failed");
        }

        @Override
        public void onMessageArrived(Context content, LanveriaPushMessage msg) {
            calls.add("message " + msg.getMsgid());
        }
    }

    private static void deliver(LanveriaPushMessage msg) {
        Robolectric.buildIntentService(AppMessageService.class, new Intent().putExtra("msg", msg))
                .create().handleIntent();
    }

    private static LanveriaPushMessage status(int code) {
        LanveriaPushMessage msg = new LanveriaPushMessage();
        msg.setType(PushConstants.TYPE_STATUS);
        msg.setExt(code + "");
        return msg;
    }

    @Test
    public void registrationStatusReachesItsCallback() {
        AppMessageService.calls.clear();
        deliver(status(PushConstants.STATUS_LOGGED_IN));
        deliver(status(PushConstants.STATUS_CONNECT_FAILED));
        assertEquals(List.of("succeed", "failed"), AppMessageService.calls);
    }

    @Test
    public void shownMessageReportsShownAndNotificationsOffReportForbidden() {
        Context app = RuntimeEnvironment.getApplication();
        AppMessageService.calls.clear();
        deliver(new LanveriaPushMessage(31, "1001", 1, "Hi", "Hello", "", "", "now", ""));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        deliver(new LanveriaPushMessage(32, "1001", 1, "Hi", "Hello", "", "", "now", ""));

        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent forbidden = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(112, shown.getIntExtra("startServiceAction", 0));
        assertEquals(31, shown.getBundleExtra("startServiceBundle").getLong("msgid"));
        assertEquals(113, forbidden.getIntExtra("startServiceAction", 0));
        assertEquals(32, forbidden.getBundleExtra("startServiceBundle").getLong("msgid"));
        assertEquals(List.of("message 31"), AppMessageService.calls);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(32) == null);
    }
}
