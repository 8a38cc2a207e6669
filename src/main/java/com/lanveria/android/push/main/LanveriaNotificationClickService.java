/*
 * Handles a tap on a push notification on an IntentService worker thread. onHandleIntent reads the
 * parcelable message, calls PushUtils, and starts this app's launcher activity with the message
 * text. It then reports the click: after a short pause it may stop a LanveriaPushService running
 * under another package, and it starts this package's own LanveriaPushService with the message id.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.PushUtils;

import java.util.List;

/**
 * 处理点击收到的通知
 *
 */

public class LanveriaNotificationClickService extends IntentService {
    public LanveriaNotificationClickService() {
        super("LanveriaNotificationClickService");
    }

    private void sendClickFeedback(long msgid) {
        // The 500 ms pause sits between starting the launcher activity and reading the top task
        // below; that check decides whether another package's push service is stopped.
        SystemClock.sleep(500);
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
        // If this app's activity is not on top, the first LanveriaPushService found under any
        // other package is stopped; the break means at most one is stopped.
        if (!taskList.get(0).topActivity.getPackageName().equals
                (this.getPackageName())) {
            // 包不同，不是同一个app,判断其他应用的BoyaaPushService是否正在运行，运行则停止服务
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                String serviceName = serviceInfo.service.getClassName();
                String pkgName = serviceInfo.service.getPackageName();
                if (serviceName.equals("com.lanveria.android.push.main.LanveriaPushService") &&
                        !pkgName.equals(this.getPackageName())) {
                    Intent intent = new Intent();
                    ComponentName component = serviceInfo.service;
                    intent.setComponent(component);
                    Logger.info("LanveriaNotificationClickService stopService : " + component.getPackageName()
                            + "/" + component.getPackageName());
                    stopService(intent);
                    break;
                }
            }
        }
        try {
            // The service class is resolved by name, so a missing class surfaces as
            // ClassNotFoundException, which is logged instead of thrown.
            Intent serviceSendIntent = new Intent(this, Class.forName(
                    "com.lanveria.android.push.main.LanveriaPushService"));
            // Action code 109 goes under startServiceAction, and a Bundle holding the id under key
            // msgid goes under startServiceBundle.
            serviceSendIntent.putExtra("startServiceAction", 109);
            Bundle bundle = new Bundle();
            bundle.putLong("msgid", msgid);
            serviceSendIntent.putExtra("startServiceBundle", bundle);
            Logger.info("发送通知点击的反馈 startPushService : " + this.getPackageName() +
                    "/com.lanveria.android.push.main.LanveriaPushService" + ", msgid = " + msgid);
            startService(serviceSendIntent);
        } catch (ClassNotFoundException e) {
            Logger.error("startService异常请检查sdk接入是否正常:" + e.toString());
        }
    }

    private void launchAppActivity(LanveriaPushMessage msg) {
        PackageManager pm = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Asks for the launcher activities of every installed package, then keeps the last one in
        // list order that belongs to this package.
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        String activityName = "";//找到启动Activity的适配。
        String pkgName = this.getPackageName();
        for (int i = list.size() - 1; i >= 0; i--) {
            ResolveInfo info = list.get(i);
            Log.d("PushSdk", "info.activityInfo.packageName = " + info.activityInfo.packageName + ",info.activityInfo.name = " + info.activityInfo.name);
            if (pkgName.equals(info.activityInfo.packageName)) {
                activityName = info.activityInfo.name;
                break;
            }
        }
        Log.d("PushSdk", "activiyName = " + activityName);
        Intent target = new Intent();
        ComponentName componentName = new ComponentName(pkgName, activityName);
        target.setComponent(componentName);
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message is passed as its toString text, not as the parcelable itself.
        target.putExtra("message", msg.toString());
        startActivity(target);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry a message extra, because msg is used below without a null check.
        LanveriaPushMessage msg = intent.getParcelableExtra("message");
        Logger.info("LanveriaNotificationClickService onHandleIntent , msg = " + msg);
        PushUtils.onNotificationClick(getApplicationContext());
        // Launching comes before the feedback, so the pause and the top-task check in
        // sendClickFeedback follow the activity start.
        launchAppActivity(msg);
        sendClickFeedback(msg.getMsgid());
    }
}
