/*
 * Handles intents that carry a push message parcel under "msg". Status messages become
 * registration success or failure callbacks. Other messages are shown as a notification and handed
 * to the subclass, then the push service is told about them. The notification-enabled check picks
 * which action code goes to the service, and the message id travels in a Bundle under "msgid".
 * startPushService reuses the component of an already running push service if one is found, so the
 * reply can reach a service in another package; otherwise it starts the class from this package.
 * Subclasses supply the three callbacks.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NotificationHelper;
import com.lanveria.android.push.utils.PushConstants;

import java.util.List;

public abstract class LanveriaPushMessageIntentService extends IntentService {

    public LanveriaPushMessageIntentService() {
        super("LanveriaPushMessageIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null, and the handler then does nothing.
        final LanveriaPushMessage msg = intent.getParcelableExtra("msg");
        Logger.debug("LanveriaPushMessageIntentService onReceive packageName:" + getPackageName(), "msg = " + msg);
        if (msg != null) {
            // 接收到注册结果的消息体
            if (msg.getType() == PushConstants.TYPE_STATUS) {
                // The status result is carried as text in ext and parsed as a decimal integer;
                // values other than the logged-in and connect-failed constants produce no
                // callback.
                int registResult = Integer.parseInt(msg.getExt());
                if (registResult == PushConstants.STATUS_LOGGED_IN) {
                    onRegistSucceed(getApplicationContext());
                } else if (registResult == PushConstants.STATUS_CONNECT_FAILED) {
                    onRegistFailed(getApplicationContext());
                }
            } else {
                // 接受到其他普通消息类型,先弹出消息通知,再通知push服务消息已经接收
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                // When notifications are blocked for this app, no notification is shown and
                // onMessageArrived is skipped, but the service is still started with a different
                // action code and the same message id.
                boolean notificationEnable = notificationManager.areNotificationsEnabled();
                Bundle bundle = new Bundle();
                bundle.putLong("msgid", msg.getMsgid());
                Logger.debug("LanveriaPushMessageIntentService 应用是否允许弹出通知" + ",notificationEnable = " + notificationEnable);
                if (notificationEnable) {
                    NotificationHelper.showNotification(getApplicationContext(), msg);
                    // onMessageArrived runs after the notification is posted and before the
                    // service is started, all on the IntentService worker thread.
                    onMessageArrived(getApplicationContext(), msg);
                    startPushService(112, bundle);
                } else {
                    startPushService(113, bundle);
                }
            }
        }

    }

    /**
     * 开始push服务,把操作和参数传给服务
     *
     * @param action 操作
     * @param bundle 传送的参数
     */
    private void startPushService(int action, Bundle bundle) {
        try {
            boolean serviceRunning = false;
            ActivityManager am = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so an already running
            // LanveriaPushService, possibly from another package, is found.
            List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            // Matching is by class name only, so the first running service with that class in any
            // package is used and later matches are not checked.
            for (RunningServiceInfo service : serviceList) {
                if (service.service.getClassName().equals("com.lanveria.android.push.main.LanveriaPushService")) {
                    Logger.info("LanveriaPushMessageIntentService  LanveriaPushService 正在运行,包名 = " + service.service.getPackageName());
                    Intent serviceIntent = new Intent();
                    serviceIntent.setComponent(service.service);
                    serviceIntent.putExtra("startServiceAction", action);
                    serviceIntent.putExtra("startServiceBundle", bundle);
                    startService(serviceIntent);
                    serviceRunning = true;
                    break;
                }
            }

            if (!serviceRunning) {
                Logger.info("LanveriaPushMessageIntentService  开启一个新的BoyaaPushService,包名 = " + getPackageName());
                // Class.forName resolves the service class at runtime; if it is not in this app,
                // the ClassNotFoundException is logged and no service is started.
                Intent serviceIntent = new Intent(getApplicationContext(), Class.forName("com.lanveria.android.push.main.LanveriaPushService"));
                serviceIntent.putExtra("startServiceAction", action);
                serviceIntent.putExtra("startServiceBundle", bundle);
                startService(serviceIntent);
            }
        } catch (ClassNotFoundException e) {
            Logger.error("请检查sdk接入是否正常:" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * 注册成功
     *
     * @param context context
     */
    public abstract void onRegistSucceed(Context context);

    /**
     * 注册失败
     *
     * @param context context
     */
    public abstract void onRegistFailed(Context context);

    /**
     * 消息到达
     *
     * @param context context
     * @param msg     消息
     */
    public abstract void onMessageArrived(Context context, LanveriaPushMessage msg);
}
