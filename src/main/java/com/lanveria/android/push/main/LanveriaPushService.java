/*
 * Keeps a connection to a push server open through PushConnectionManager and passes server
 * messages on to registered client apps. Each start intent carries an integer
 * "startServiceAction", and dealWithCommand routes it: registration stores an AppInfo through
 * PushDao, and notification shown, forbidden or clicked reports go back to the server. While the
 * service is disconnected, those reports are queued in pendingIntents and replayed by
 * handleLoginResponse after a successful login. A keep-alive alarm or job, plus connectivity and
 * screen-on receivers, keep triggering reconnects. A partial wake lock is held from connect until
 * login finishes or fails, and release tears all of this state down.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientMsgType;
import com.lanveria.android.push.bean.LanveriaPushProto.LoginResponse;
import com.lanveria.android.push.bean.LanveriaPushProto.PushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto.SvrPushMessage;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto;
import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.mina.PushCallback;
import com.lanveria.android.push.mina.PushConnectionManager;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkStatus;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;
import com.lanveria.android.push.utils.ResourceUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanveriaPushService extends Service {
    /**
     * Set by initService and nulled by release; null means the service is torn down, which makes
     * isConnected false and makes onStartCommand run initService again.
     */
    private PushConnectionManager pushManager;
    /**
     * Loaded from PushDao in initService and re-read after a successful login if still empty; sent
     * with every ack and click report.
     */
    private String clientId;
    private NetworkReceiver networkReceiver;
    private BackgroundDataReceiver backgroundDataReceiver;
    /**
     * Created lazily in connect as non-reference-counted, so repeated acquires still need only one
     * release; releaseWakeLock nulls it so the next connect builds a new one.
     */
    private PowerManager.WakeLock wakeLock;
    private ScreenOnReceiver screenOnReceiver;
    /**
     * Commands that arrive while disconnected; offerFirst puts each at the head and pollFirst
     * takes from the head, so the login replay handles the newest first.
     */
    private LinkedList<Intent> pendingIntents = new LinkedList<Intent>();
    /**
     * Last known background-data setting, read and updated only below API 14;
     * BackgroundDataReceiver uses it to detect an off-to-on change.
     */
    private boolean backgroundDataEnabled = true;
    /**
     * Shared by startKeepAlive and stopKeepAlive, so schedule and cancel address the same job.
     */
    private int jobId=2;

    /**
     * Only message arrival and connect failure do work here; the other session events are ignored.
     */
    private PushCallback eventListener = new PushCallback() {
        @Override
        public void onSessionOpened() {

        }

        @Override
        public void onMessageReceived(Object msg) {
            handleMessage(msg);
        }

        @Override
        public void onExceptionCaught() {

        }


        @Override
        public void onMessageSent() {

        }

        @Override
        public void onSessionClosed() {

        }

        @Override
        public void onConnectSucceed() {
            Logger.info("LanveriaMinaPushEventListener onConnectSucceed");
        }

        @Override
        public void onConnectFailed() {
            Logger.info("LanveriaMinaPushEventListener onConnectFailed");
            // Connect failure ends the attempt begun in connect, so its wake lock is dropped and
            // the host app gets a STATUS_CONNECT_FAILED status message.
            releaseWakeLock();
            sendStatusMessage(PushConstants.STATUS_CONNECT_FAILED);
        }
    };


    /**
     * Can run more than once; the receiver registration is guarded by null checks, an alarm with
     * an equal PendingIntent or a job with the same id replaces the earlier one, and the manager
     * is only fetched when null.
     */
    private void initService() {
        startForegroundNotification();
        if (pushManager == null) {
            pushManager = PushConnectionManager.getInstance();
        }
        // 初始化Mina
        PushConstants.contextRef = new WeakReference<Context>(getApplicationContext());
        // contextRef is assigned before the manager is initialised and is cleared again in
        // release.
        pushManager.init();
        pushManager.setMessageCallback(eventListener);
        NetworkUtils.init(getApplicationContext());

        this.clientId = PushDao.getClientId(this);
        startKeepAlive();
        registerReceivers();
    }

    /**
     * The status code travels as a decimal string in ext, and TYPE_STATUS makes broadcastMessage
     * deliver it to this app's own package.
     */
    private void sendStatusMessage(int status) {
        final LanveriaPushMessage message = new LanveriaPushMessage();
        message.setType(PushConstants.TYPE_STATUS);
        message.setExt(status + "");
        broadcastMessage(message, true);
    }

    private void reportResult(long msgid, LanveriaPushResultCodeProto.ResultCode resultCode) {
        pushManager.sendPushAck(clientId, msgid, resultCode);
    }


    /**
     * Reads appId and packageName from the nested "startServiceBundle" bundle; if either bundle is
     * missing nothing is stored, and absent keys are stored as null.
     */
    private void registerApp(Intent intent) {
        Bundle bundle = intent.getExtras();
        String appId = "";
        String packageName = "";
        if (bundle != null) {
            bundle = bundle.getBundle("startServiceBundle");
            if (bundle != null) {
                appId = bundle.getString("appId");
                packageName = bundle.getString("packageName");
                AppInfo info = new AppInfo();
                info.setAppId(appId);
                info.setPackageName(packageName);
                Logger.info("LanveriaPushService regist ,appInfo = " + info);
                PushDao.insertAppInfo(this, info);
            }
        }

    }

    private void dealWithCommand(Intent intent, boolean isConnect) {
        // An intent with no action extra defaults to 101 and is treated as a registration.
        int action = intent.getIntExtra("startServiceAction", 101);
        Logger.info("LanveriaPushService dealWithCommand action = " + action);
        switch (action) {
            case 101: // register
                registerApp(intent);
                break;
            case 112: // notification shown
                handleNotificationShow(intent, isConnect);
                break;
            case 113: // notification forbidden
                handleNotificationForbidden(intent, isConnect);
                break;
            case 109: // notification clicked
                handleNotificationClick(intent, isConnect);
                break;
            case 107: // keep-alive alarm
                // On API 19–20 the keep-alive is a one-shot setExact alarm, so each 107 firing
                // re-arms it; the repeating alarm below 19 and the periodic job from 21 repeat on
                // their own.
                if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                    startKeepAlive();
                }
                break;
            case 108: // restore service
                if (!isConnect) {
                    initService();
                }
                break;
            case 111: // resume
                Logger.info("LanveriaPushService OnResume,isConnected = " + isConnect + ",isOnline = " + NetworkStatus.isOnline(this));
                // When offline and disconnected, waits 500 ms on the calling thread before the
                // connect below.
                if (!isConnect && !NetworkStatus.isOnline(this)) {
                    SystemClock.sleep(500);
                }
                break;
        }
        // Every action connects when disconnected, including 109, 112 and 113, whose queued
        // intents are then replayed once login succeeds.
        if (!isConnect) {
            connect(action);
        }
    }

    /**
     * Finds the target package: a status message goes to this app's own package, with appId looked
     * up by package, and an app message goes to the package stored for its appid. Delivery starts
     * a service in that package with action "com.lanveria.android.push.pushMessage". If the
     * package is unknown, it asks apps to register and retries once; the retry passes false, so
     * recursion is at most two deep.
     */
    private void broadcastMessage(LanveriaPushMessage message, boolean isTryAgain) {

        String packageName = "";
        String appId = "";
        if (message.getType() == PushConstants.TYPE_STATUS) {
            packageName = getPackageName();
            AppInfo info = new AppInfo();
            info.setPackageName(packageName);
            info = PushDao.getAppInfo(this, info);
            appId = info == null ? "" : info.getAppId();
        } else if (message.getType() == PushConstants.TYPE_APP_MESSAGE) {
            appId = message.getAppid();
            AppInfo appInfo = new AppInfo();
            appInfo.setAppId(appId);
            appInfo = PushDao.getAppInfo(this, appInfo);
            if (appInfo != null) {
                packageName = appInfo.getPackageName();
            }
        }
        if (!TextUtils.isEmpty(packageName)) {
            Logger.info("LanveriaPushService sendBroadCastBackClient,appName = " + packageName + ",appId = " + appId + ",msg = " + message.toString());
            try {
                Intent intent = new Intent("com.lanveria.android.push.pushMessage");
                intent.putExtra("msg", message);
                intent.setPackage(packageName);
                startService(intent);
            } catch (Exception e) {
                Logger.info("LanveriaPushService StartMessageService Exception = " + e.toString());
                AppInfo info = new AppInfo();
                info.setPackageName(packageName);
                info.setAppId(appId);
                PushDao.deleteAppInfo(this, info);
                // 如果不是内部消息，发送带的APP未装载
                if (message.getType() != PushConstants.TYPE_STATUS) {
                    reportResult(message.getMsgid(), LanveriaPushResultCodeProto.ResultCode.RESULT_UNLOADED);
                }
            }
        } else {
            if (isTryAgain) {
                Intent intent = new Intent("com.lanveria.android.push.registPackage");
                // FLAG_INCLUDE_STOPPED_PACKAGES, available from API 12, lets apps that have never
                // been launched receive the registration request.
                if (Build.VERSION.SDK_INT >= 12) {
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                sendBroadcast(intent);
                // 需要延时等待包名注册完成
                SystemClock.sleep(500);
                broadcastMessage(message, false);
            } else if (message.getType() != PushConstants.TYPE_STATUS) {
                reportResult(message.getMsgid(), LanveriaPushResultCodeProto.ResultCode.RESULT_UNLOADED);
            }
        }
    }

    /**
     * 收到推送消息来自服务器
     */
    private void handlePushMessage(PushMessage msg) {
        // The body is a SvrPushMessage whose msg bytes are decoded as UTF-8 JSON. An empty
        // payload, or a JSON object missing appid, type, title, content or time, is acked as
        // RESULT_FAIL. action and link are optional and default to "". A body that fails protobuf
        // parsing is only logged, since no msgid is available to ack.
        Logger.info("onPushMessageArrived CMT_PUSH_MSG 推送消息到达");
        try {
            SvrPushMessage svrMessage = SvrPushMessage.parseFrom(msg.getMessageBody());
            String data = svrMessage.getMsg().toStringUtf8();
            long msgid = svrMessage.getMsgid();
            if (TextUtils.isEmpty(data)) {
                reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_FAIL);
                return;
            }
            Logger.info(data + "");
            JSONObject object = null;
            try {
                object = new JSONObject(data);
                final LanveriaPushMessage message = new LanveriaPushMessage(msgid,
                        object.getString("appid"),
                        object.getInt("type"),
                        object.getString("title"),
                        object.getString("content"),
                        object.has("action") ? object.getString("action") : "",
                        object.has("link") ? object.getString("link") : "",
                        object.getString("time"),
                        object.has("") ? object.getString("") : "");
                broadcastMessage(message, true);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("onPushMessageArrived CMT_PUSH_MSG 消息到达后json解析出错 e = " + e.toString());
                reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_FAIL);
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.info("onPushMessageArrived CMT_PUSH_MSG Exception:" + e.toString());
        }
    }

    /**
     * The cast throws ClassCastException for anything other than a PushMessage. Message types
     * other than login response and push message are ignored.
     */
    private void handleMessage(Object msg) {
        final PushMessage pushMessage = (PushMessage) msg;
        final ClientMsgType msgType = pushMessage.getMessageHead().getType();
        Logger.info("onMessageReceived", "pushMessage = " + pushMessage.toString());
        if (msgType.equals(ClientMsgType.CMT_LOGIN_RESP)) {
            handleLoginResponse(pushMessage);
        } else if (msgType.equals(ClientMsgType.CMT_PUSH_MSG)) {
            handlePushMessage(pushMessage);
        }
    }

    /**
     * Used when the task is removed: full teardown, then a fresh start with action 108 so the new
     * start reinitialises the service.
     */
    private void releaseAndRestart() {
        release();
        startSelf();
    }

    /**
     * The wake lock has no timeout and stays held until a login response, a connect failure or
     * release drops it. Action 107 (keep-alive) passes false to the manager's connect and every
     * other action passes true.
     */
    private void connect(int action) {
        Logger.info("LanveriaPushService connect isOnline = " + NetworkStatus.isOnline(this));
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MinaConnect");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        if (action == 107) {
            pushManager.connect(false);
        } else {
            pushManager.connect(true);
        }
    }

    /**
     * When connected, the msgid comes from "startServiceBundle", which must be present or getLong
     * throws on null; when disconnected, the intent is kept for replay after login.
     */
    private void handleNotificationClick(Intent intent, boolean isConnect) {
        if (isConnect) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            Logger.debug("LanveriaPushService onNotificationClick ,msgid = " + msgid);
            pushManager.sendNotificationClick(clientId, msgid);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Every outcome (success, rejected login or unparseable body) releases the wake lock taken in
     * connect. On success, the replay uses isConnect true, so each queued command is sent instead
     * of re-queued and the drain loop ends.
     */
    private void handleLoginResponse(PushMessage pushMessage) {
        try {
            LoginResponse logRes = LoginResponse.parseFrom(pushMessage.getMessageBody());

            if (logRes.getResult().equals(LanveriaPushResultCodeProto.ResultCode.RESULT_SUCCESS)) {
                Logger.info("onLoginResponse CMT_LOGIN_RESP succeed");
                if (TextUtils.isEmpty(clientId)) {
                    clientId = PushDao.getClientId(this);
                }
                // 发送已登录状态
                sendStatusMessage(PushConstants.STATUS_LOGGED_IN);
                List<AppInfo> appInfos = PushDao.loadAllAppInfo(this);
                Logger.info("onLoginResponse mClientId = " + clientId);
                Logger.info("onLoginResponse appInfos.sizo = " + (appInfos == null ? 0 : appInfos.size()));
                // With no app registered yet, apps are asked to register so that later messages
                // have a package to be delivered to.
                if (appInfos == null || appInfos.isEmpty()) {
                    Intent intent = new Intent("com.lanveria.android.push.registPackage");
                    if (Build.VERSION.SDK_INT >= 12) {
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    sendBroadcast(intent);
                }
                while (pendingIntents.size() != 0) {
                    Intent intent = pendingIntents.pollFirst();
                    dealWithCommand(intent, true);
                }
                releaseWakeLock();
            } else {
                Logger.info("onLoginResponse CMT_LOGIN_RESP failed");
                releaseWakeLock();
            }

        } catch (InvalidProtocolBufferException e) {
            Logger.info("onLoginResponse CMT_LOGIN_RESP Exception:" + e.toString());
            releaseWakeLock();
        }
    }

    /**
     * Nulling pushManager after clearing its callback makes isConnected false and lets
     * onStartCommand tell that initService must run again; the keep-alive is cancelled so no alarm
     * or job keeps starting the service.
     */
    private void release() {
        Logger.info("LanveriaPushService release 释放资源");
        unregisterReceivers();
        if (pushManager != null) {
            pushManager.disconnect();
            pushManager.setMessageCallback(null);
            pushManager = null;
        }
        releaseWakeLock();
        stopKeepAlive();
        PushConstants.contextRef = null;
    }

    /**
     * Same queue-or-send handling as a click, but acked as RESULT_FORBIDDEN.
     */
    private void handleNotificationForbidden(Intent intent, boolean isConnect) {
        if (isConnect) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            Logger.debug("LanveriaPushService onNotificationForbidden ,msgid = " + msgid);
            reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_FORBIDDEN);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Any exception from startService is printed and swallowed.
     */
    private void startSelf() {
        Logger.info("LanveriaPushService startSelf 服务被移除自己后重新开启自己");
        try {
            Intent intent = new Intent();
            intent.putExtra("startServiceAction", 108);
            intent.setClass(this, LanveriaPushService.class);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same queue-or-send handling, acked as RESULT_SUCCESS to mark the notification as shown.
     */
    private void handleNotificationShow(Intent intent, boolean isConnect) {
        if (isConnect) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            Logger.debug("LanveriaPushService onNotificationShow ,msgid = " + msgid);
            reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_SUCCESS);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Returns at once above API 24, so foreground mode is only entered up to 24. From API 18 the
     * icon is the first resource found among drawable and mipmap "lanveria_push_icon", then
     * drawable and mipmap "ic_launcher"; -1 means not found. Below 18 an empty Notification is
     * used, and exceptions are printed and swallowed.
     */
    private void startForegroundNotification() {
        Logger.info("LanveriaPushServicce startForeground");
        try {
            if(Build.VERSION.SDK_INT>24){
                return;
            }
            if (Build.VERSION.SDK_INT >= 18) {
                Notification.Builder builder = new Notification.Builder(this);

                int iconId = ResourceUtils.getInstance(LanveriaPushService.this).getDrawableId("lanveria_push_icon");
                if (iconId == -1) {
                    iconId = ResourceUtils.getInstance(LanveriaPushService.this).getMipmapId("lanveria_push_icon");
                }
                if (iconId == -1) {
                    iconId = ResourceUtils.getInstance(LanveriaPushService.this).getDrawableId("ic_launcher");
                }
                if (iconId == -1) {
                    iconId = ResourceUtils.getInstance(LanveriaPushService.this).getMipmapId("ic_launcher");
                }
                if (iconId == -1) {
                    Logger.error("LanveriaPushService startForeground showNormalNotification,drawable==-1,请配置名称为boyaa_push_icon或者ic_launcher的资源图片");
                } else {
                    builder.setSmallIcon(iconId);
                }
                startForeground(250, builder.build());
                // LanveriaPushStartForegroundService posts under the same id 250 and then cancels
                // that id after one second.
                Intent start = new Intent(this, LanveriaPushStartForegroundService.class);
                startService(start);
            } else {
                startForeground(250, new Notification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Period is 300000 ms (5 minutes). Below API 19 it uses a repeating RTC_WAKEUP alarm; on 19–20
     * a one-shot exact alarm re-armed by action 107; from 21 a persisted periodic job that runs
     * LanveriaPushJobService.
     */
    private void startKeepAlive() {
        Logger.info("LanveriaPushServicce startKeepAlive");
        Intent i = new Intent();
        i.setClass(LanveriaPushService.this, LanveriaPushService.class);
        i.putExtra("startServiceAction", 107);
        // Request code 0 with the same target class; stopKeepAlive builds an equal PendingIntent,
        // which is what lets its cancel match this alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < 19) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + 300000L, 300000L, pi);
        } else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + 300000L, pi);
        } else if (Build.VERSION.SDK_INT >= 21) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(jobId,new ComponentName(this, LanveriaPushJobService.class));
            // 保持轮询唤醒服务
            builder.setPeriodic(300000L);
            // From Android N the 5-minute period is replaced with the platform minimum period and
            // flex.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
                builder.setPeriodic(JobInfo.getMinPeriodMillis(),JobInfo.getMinFlexMillis());
            }
            builder.setPersisted(true);
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Mirrors startKeepAlive: an alarm below 21, the job id from 21.
     */
    private void stopKeepAlive() {
        Logger.info("LanveriaPushServicce stopKeepAlive");
        if (Build.VERSION.SDK_INT < 21) {
            Intent i = new Intent();
            i.setClass(LanveriaPushService.this, LanveriaPushService.class);
            i.putExtra("startServiceAction", 107);
            PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
        } else if (Build.VERSION.SDK_INT >= 21) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobId);
        }
    }

    private boolean isConnected() {
        return pushManager != null ? pushManager.isSessionConnected() : false;
    }

    /**
     * Because the lock is not reference counted, one release drops it however many times connect
     * acquired it.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Each receiver is registered only while its field is null, so repeated calls do not register
     * twice. The background-data receiver exists only below API 14, and its starting setting is
     * read first.
     */
    private void registerReceivers() {
        Logger.info("LanveriaPushServicce registerBroadcastReceivers");
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
        }
        if (Build.VERSION.SDK_INT < 14) {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            backgroundDataEnabled = cm.getBackgroundDataSetting();
            if (backgroundDataReceiver == null) {
                backgroundDataReceiver = new BackgroundDataReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
                registerReceiver(backgroundDataReceiver, filter);
            }
        }
        if (screenOnReceiver == null) {
            screenOnReceiver = new ScreenOnReceiver();
            IntentFilter screenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnReceiver, screenOn);
        }
    }

    /**
     * Nulling each field lets a later registerReceivers create and register it again.
     */
    private void unregisterReceivers() {
        Logger.info("LanveriaPushServicce unregisterBroadcastReceivers");
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        if (Build.VERSION.SDK_INT < 14 && backgroundDataReceiver != null) {
            unregisterReceiver(backgroundDataReceiver);
            backgroundDataReceiver = null;
        }

        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }

    /**
     * Does nothing when NetworkUtils reports no usable network or the service has been released.
     */
    public void reconnect(boolean isSync) {
        if (!NetworkUtils.isNetworkOk(getApplicationContext())) {
            Logger.info("check network , network is not ok ,just retrun");
            return;
        }
        if (pushManager != null) {
            pushManager.connect(isSync);
        }
    }

    /**
     * On any connectivity change while disconnected, holds a short partial wake lock around the
     * online check and the reconnect call, releasing it before returning.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        private final String tag = NetworkReceiver.class.getSimpleName();

        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag + " Internal network status receive.");
            // we protect against the phone switching off
            // by requesting a wake lock - we request the minimum possible wake
            // lock - just enough to keep the CPU running until we've finished
            if (!isConnected()) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MinaConnect");
                wl.acquire();

                boolean isOnline = NetworkStatus.isOnline(context);

                Logger.info(tag, "Reconnect for Network recovery.");
                Logger.info(tag, "-----------NetworkConnectionIntentReceiver isOnline=" + isOnline);
                if (isOnline) {
                    Logger.TaggedLogger.debug(tag);
                    reconnect(false);
                }
                wl.release();
            }
        }
    }

    /**
     * Reconnects only when background data switches from disabled to enabled; turning it off only
     * records the new state.
     */
    private class BackgroundDataReceiver extends BroadcastReceiver {
        private final String tag = BackgroundDataReceiver.class.getSimpleName();

        /**
         * @see BroadcastReceiver#onReceive(Context, Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) LanveriaPushService.this.getSystemService(CONNECTIVITY_SERVICE);
            Logger.info(tag + " Reconnect since BackgroundDataPreferenceReceiver BroadcastReceiver.");
            if (cm.getBackgroundDataSetting()) {
                if (!backgroundDataEnabled) {
                    backgroundDataEnabled = true;
                    // we have the Internet connection - have another go at
                    // connecting
                    reconnect(false);
                }
            } else {
                backgroundDataEnabled = false;
            }
        }
    }

    /**
     * On screen-on while disconnected but not released: if this app's package is the top task,
     * connects right away when online. Otherwise it waits 500 ms and connects if isNetworkReady.
     * An empty task list gives "", which takes the second path.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
            ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
            String topPackageName=componentInfo == null ? "" : componentInfo.getPackageName();
            Logger.info("LanveriaAndroidPush$ScreenOnReceiver", "action = " + action + "--isConnected() = " + isConnected()+",topPackageName = "+topPackageName);
            if (!isConnected() && pushManager != null) {
                if(topPackageName.equals(getPackageName())){
                    // 无网络时由NetworkReceiver在网络恢复后重连
                    if(NetworkStatus.isOnline(context)){
                        pushManager.connect(false);
                    }
                }else{
                    // 先延时500ms
                    SystemClock.sleep(500);
                    if(NetworkStatus.isNetworkReady(context)){
                        pushManager.connect(false);
                    }
                }

            }
        }
    }

    /**
     * Only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The debug flag is read from preferences before the first log call; initService leaves
     * pushManager set, so the first onStartCommand does not initialise again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setEnabled(PushPreferences.getBoolean(this, "debugMode", false));
        Logger.info("LanveriaPushService OnCreate");
        initService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("LanveriaPushService onDestroy");
        release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Read before any initService, so a freshly built manager counts as disconnected and
            // dealWithCommand then connects.
            boolean isConnect = isConnected();
            Logger.info("LanveriaPushService onStartCommnd isConnect = " + isConnect);
            if (pushManager == null) {
                initService();
            }
            dealWithCommand(intent, isConnect);
        } else {
            Logger.setEnabled(PushPreferences.getBoolean(this, "debugMode", false));
            boolean isOnline = NetworkStatus.isOnline(this);
            Logger.info("intent = null,create from low memory destroy, isOnline = " + isOnline);
            if (isOnline) {
                initService();
                pushManager.connect(false);
            } else {
                // 先取消，重新注册
                stopKeepAlive();
                unregisterReceivers();
                startForegroundNotification();
                startKeepAlive();
                registerReceivers();
            }
        }
        return START_STICKY;
    }

    /**
     * Clearing the app from recents tears the service down and restarts it through action 108.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.info("LanveriaPushService onTaskRemoved");
        releaseAndRestart();
    }
}
