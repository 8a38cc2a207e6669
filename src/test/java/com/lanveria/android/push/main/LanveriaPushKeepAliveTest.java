/*
 * Checks what restarts or reconnects the push service. A job tick leads to a login. USER_PRESENT
 * asks for a restart, and task removal leads to a second login. Stored apps are dropped when their
 * packages are gone, and registering or removing this app's package stores or forgets app id 1001.
 */
package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanveria.android.push.PushTestBase;
import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanveriaPushKeepAliveTest extends PushTestBase {

    private static boolean isAction(Intent intent, int action) {
        return intent.getIntExtra("startServiceAction", 0) == action;
    }

    @Test
    public void jobTickReconnectsAndReceiverRestartsStoppedService() {
        // onStartJob(null) runs one tick. The start it asks for, action 107, is handed to
        // startPushService so that it actually runs.
        Robolectric.buildService(LanveriaPushJobService.class).create().get().onStartJob(null);
        startPushService(awaitStartedService(i -> isAction(i, 107)));
        await("login after the tick", () -> server.clientIds.size() == 1);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast is delivered on the main looper, so idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Action 106 is the restart the receiver asks for, aimed at this app's
        // LanveriaPushService.
        Intent restart = awaitStartedService(i -> isAction(i, 106));
        assertEquals(LanveriaPushService.class.getName(), restart.getComponent().getClassName());
        assertEquals(app.getPackageName(), restart.getComponent().getPackageName());
    }

    @Test
    public void receiverReturnsWhenEveryStoredPackageIsUninstalled() throws Exception {
        // These are two stored apps whose packages are not installed.
        for (String pkg : new String[] {"com.example.gone1", "com.example.gone2"}) {
            AppInfo info = new AppInfo();
            info.setAppId(pkg);
            info.setPackageName(pkg);
            PushDao.insertAppInfo(app, info);
        }
        // The receiver runs on a daemon thread so that, if it loops, the join gives up after 10 s
        // and the test fails instead of hanging.
        Thread receiving = new Thread(() ->
                new LanveriaPushKeepAliveReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT)));
        receiving.setDaemon(true);
        receiving.start();
        receiving.join(10000);
        assertFalse("the receiver still loops", receiving.isAlive());
        assertEquals(app.getPackageName(), awaitStartedService(i -> isAction(i, 106)).getComponent().getPackageName());
        // The stored entries for uninstalled packages have been deleted.
        assertTrue(PushDao.loadAllAppInfo(app).isEmpty());
    }

    @Test
    public void removedTaskRestartsTheService() {
        LanveriaPushService service = startLoggedIn();
        // Removing the task asks for action 108. Feeding that intent back as start id 2 logs in
        // again, so the server sees a second client id.
        service.onTaskRemoved(null);

        service.onStartCommand(awaitStartedService(i -> isAction(i, 108)), 0, 2);
        await("login after the restart", () -> server.clientIds.size() == 2);
    }

    @Test
    public void registPackageBroadcastStoresManifestAppIdAndRemovedPackageIsForgotten() throws Exception {
        app.sendBroadcast(new Intent("com.lanveria.android.push.registPackage"));
        // Idling the main looper runs the receiver for the registPackage broadcast. After that,
        // app id 1001 maps to this package.
        shadowOf(Looper.getMainLooper()).idle();

        AppInfo query = new AppInfo();
        query.setAppId("1001");
        assertEquals(app.getPackageName(), PushDao.getAppInfo(app, query).getPackageName());

        // Android hands an app's removal to the receivers that the manifest declares for it
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + app.getPackageName()));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(removed, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, removed);
        }
        assertNull(PushDao.getAppInfo(app, query));
    }
}
