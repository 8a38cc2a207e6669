/*
 * Drives LanveriaPushService against the push server. Covers registering and login, which keeps
 * the key and client id. Also covers heartbeats and delivery of a pushed message to the app. Acks
 * are checked for an unknown app, an empty body, and shown and forbidden reports. The remaining
 * cases are a reported connect failure, offline start and screen-on handling with the wake lock,
 * and login without storage.
 */
package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.lanveria.android.push.PushTestBase;
import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.mina.PushConnectionManager;
import com.lanveria.android.push.mina.PushHandler;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;

import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.junit.Test;

import java.util.Collections;

public class LanveriaPushServiceTest extends PushTestBase {

    /**
     * This is a type 1 message for app 1001; tests change the app id or send an empty body to get
     * the failing cases.
     */
    private static final String TEXT_MESSAGE =
            "{\"appid\":\"1001\",\"type\":1,\"title\":\"Hi\",\"content\":\"Hello\",\"time\":\"now\"}";

    private LanveriaPushMessage awaitMessage() {
        // It matches only push intents aimed at this app's package and returns their msg extra.
        return awaitStartedService(i -> PUSH_MESSAGE.equals(i.getAction())
                && app.getPackageName().equals(i.getPackage())).getParcelableExtra("msg");
    }

    private void awaitAck(long msgid, ResultCode result) {
        // It passes once the server has received any ack with this msgid and result.
        await("ack " + msgid + " " + result, () -> server.acks.stream()
                .anyMatch(a -> a.getMsgid() == msgid && a.getResult() == result));
    }

    @Test
    public void registStartsServiceThatStoresAppAndConnects() {
        // regist only asks for a start with action 101; handing that intent to startPushService
        // runs it.
        LanveriaPushManager.regist(app, "1001");
        Intent intent = awaitStartedService(i -> i.getIntExtra("startServiceAction", 0) == 101);
        startPushService(intent);

        AppInfo query = new AppInfo();
        query.setAppId("1001");
        assertEquals(app.getPackageName(), PushDao.getAppInfo(app, query).getPackageName());
        await("login", () -> server.clientIds.size() == 1);
    }

    @Test
    public void loginKeepsTrueKeyAndClientIdAndReportsLoggedIn() {
        // Even with no app bundle, the first message the app receives is the logged-in status.
        startPushService(new Intent(app, LanveriaPushService.class).putExtra("startServiceAction", 101));
        LanveriaPushMessage status = awaitMessage();

        assertEquals(PushConstants.TYPE_STATUS, status.getType());
        assertEquals(String.valueOf(PushConstants.STATUS_LOGGED_IN), status.getExt());
        // The key kept after login is 16 characters long.
        assertEquals(16, PushConstants.trueKey.length());
        // The first client id the server received is saved both in the database and in
        // preferences.
        String given = server.clientIds.get(0);
        assertEquals(given, PushDao.getClientId(app));
        assertEquals(given, PushPreferences.getString(app, PushConstants.clientIdKey, ""));
    }

    @Test
    public void heartbeatOnReaderIdleIsAnsweredAndCountsAsResponse() throws Exception {
        startLoggedIn();
        IoSession session = session();
        KeepAliveFilter filter = (KeepAliveFilter) session.getFilterChain().get("heartbeat");
        // A 1 s reader idle time makes the heartbeat filter send a request soon.
        session.getConfig().setReaderIdleTime(1);

        await("heartbeat", () -> server.heartbeats.get() >= 1);
        // Waiting for the answer the reader idle time is the request timeout; the answer resets it.
        await("answer taken as response",
                () -> session.getConfig().getReaderIdleTime() == filter.getRequestInterval());
        // The heartbeat answer kept the session open.
        assertTrue(session.isConnected());
    }

    @Test
    public void pushedMessageGoesToTheAppsMessageService() throws Exception {
        startLoggedIn();
        // The server pushes msgid 7 with the text message.
        server.push(7, TEXT_MESSAGE);

        LanveriaPushMessage message = awaitMessage();
        assertEquals(7, message.getMsgid());
        assertEquals(PushConstants.TYPE_APP_MESSAGE, message.getType());
        assertEquals("Hello", message.getContent());
    }

    @Test
    public void unknownAppIsAckedUnloadedAndEmptyMessageFail() throws Exception {
        startLoggedIn();
        // App 2002 is not stored, so it is acked UNLOADED; the empty body at msgid 9 is acked
        // FAIL.
        server.push(8, TEXT_MESSAGE.replace("1001", "2002"));
        server.push(9, "");

        awaitAck(8, ResultCode.RESULT_UNLOADED);
        awaitAck(9, ResultCode.RESULT_FAIL);
    }

    @Test
    public void connectFailedIsReportedToTheApp() throws Exception {
        startLoggedIn();
        // The private connector's handler holds the listener that the connect task reports to.
        IoConnector connector = (IoConnector) field(PushConnectionManager.getInstance(), "connector");
        // What the connect task does after its last retry.
        ((PushHandler) connector.getHandler()).getListener().onConnectFailed();

        LanveriaPushMessage status = awaitMessage();
        assertEquals(PushConstants.TYPE_STATUS, status.getType());
        assertEquals(String.valueOf(PushConstants.STATUS_CONNECT_FAILED), status.getExt());
    }

    @Test
    public void shownAndForbiddenReportsAreAcked() {
        LanveriaPushService service = startLoggedIn();
        Bundle bundle = new Bundle();
        bundle.putLong("msgid", 11);
        // Action 112 reports msgid 11 as shown, acked SUCCESS. Action 113 reports msgid 12, acked
        // FORBIDDEN. They run as start ids 2 and 3.
        service.onStartCommand(new Intent().putExtra("startServiceAction", 112)
                .putExtra("startServiceBundle", bundle), 0, 2);
        bundle.putLong("msgid", 12);
        service.onStartCommand(new Intent().putExtra("startServiceAction", 113)
                .putExtra("startServiceBundle", bundle), 0, 3);

        awaitAck(11, ResultCode.RESULT_SUCCESS);
        awaitAck(12, ResultCode.RESULT_FORBIDDEN);
    }

    @Test
    public void offlineCommandsAndScreenOnThenLoginReleasesTheWakeLock() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the service is started and then sent 101 again, both while
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent register = new Intent(app, LanveriaPushService.class).putExtra("startServiceAction", 101);
        LanveriaPushService service = startPushService(register);
        service.onStartCommand(register, 0, 2);
        // The wake lock is taken now so that its release can be checked after the login.
        PowerManager.WakeLock lock = (PowerManager.WakeLock) field(service, "wakeLock");
        BroadcastReceiver screenOn = (BroadcastReceiver) field(service, "screenOnReceiver");
        Intent screenOnIntent = new Intent(Intent.ACTION_SCREEN_ON);
        screenOn.onReceive(app, screenOnIntent); // no task of the app's own

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, "Game");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // With the app's task on top and still offline, screen-on must return. The daemon thread
        // and the 10 s join keep a blocking wait from hanging the test.
        Thread receiving = new Thread(() -> screenOn.onReceive(app, screenOnIntent));
        receiving.setDaemon(true);
        receiving.start();
        receiving.join(10000);
        assertFalse("screen on waits for the network", receiving.isAlive());

        // With the network back, screen-on leads to a login, and the wake lock is released once
        // its reply is handled.
        shadowOf(cm).setActiveNetworkInfo(online);
        screenOn.onReceive(app, screenOnIntent);
        await("login", () -> server.clientIds.size() == 1);
        awaitLoginHandled(service);
        assertFalse(lock.isHeld());
    }

    @Test
    public void loginWorksWithoutStorage() {
        // This revokes the storage permission that setup granted; login must still report the
        // logged-in status.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startPushService(new Intent(app, LanveriaPushService.class).putExtra("startServiceAction", 101));

        LanveriaPushMessage status = awaitMessage();
        assertEquals(String.valueOf(PushConstants.STATUS_LOGGED_IN), status.getExt());
    }
}
