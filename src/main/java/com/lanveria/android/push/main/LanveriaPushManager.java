/*
 * Public entry point an app calls to join the shared push service. regist installs a resume hook
 * and sends this app's appId and package name to LanveriaPushService with action code 101. On each
 * activity resume, the hook pings this package's running LanveriaPushService, or starts one when
 * none runs anywhere. startPushService first stops a LanveriaPushService running under another
 * package, then starts the copy in the calling package. getClientId reads the client id from the
 * shared database with a fallback to preferences, and setDebug saves the logging flag that
 * LanveriaPushKeepAliveReceiver also reads.
 */
package com.lanveria.android.push.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;

import java.util.List;

/**
 * 程序入口类
 * <p/>
 * 用来接收推送SDK接入程序发送来的指令和数据
 */
public class LanveriaPushManager {

    /**
     * 获取推送所需的CLIENTID，数据库中没有时从配置中读取并存入数据库
     *
     * @param context 上下文
     * @return 返回获取到的ClientId，如果为空返回空字符串("")
     */
    public static String getClientId(Context context) {
        // The database value comes first. The preferences value under PushConstants.clientIdKey is
        // read only when that value is empty, and it is then copied into the database so later
        // calls find it there.
        String result = PushDao.getClientId(context);
        if (TextUtils.isEmpty(result)) {
            result = PushPreferences.getString(context, PushConstants.clientIdKey, "");
            if (!TextUtils.isEmpty(result)) {
                // When the database file is unavailable this insert does nothing, so every call
                // falls back to preferences again.
                PushDao.insertClientId(context, result);
            }
        }
        Logger.info("LanveriaPushManager ,getClientId = " + result);
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void init(final Application application) {
        // Each call to init registers another callback, so calling regist more than once makes
        // every resume run the check below once per registration.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                                                           @Override
                                                           public void onActivityCreated(Activity activity, Bundle bundle) {
                                                           }

                                                           @Override
                                                           public void onActivityStarted(Activity activity) {
                                                           }

                                                           @Override
                                                           public void onActivityResumed(final Activity activity) {
                                                               ActivityManager am = (ActivityManager) application
                                                                       .getSystemService(Context.ACTIVITY_SERVICE);
                                                               List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
                                                               String activityClassName = activity.getComponentName().getClassName();
                                                               Logger.info("LanveriaPushManager onActivityResumed list.size() = " + list.size()
                                                                       + ",activityClassName = " + activityClassName);
                                                               boolean isRunning = false;
                                                               for (int i = 0; i < list.size(); i++) {
                                                                   ActivityManager.RunningServiceInfo info = list.get(i);
                                                                   // Only the first LanveriaPushService found decides
                                                                   // the result: the loop breaks on it whatever its
                                                                   // package.
                                                                   if (info.service.getClassName().equals(
                                                                           "com.lanveria.android.push.main.LanveriaPushService")) {
                                                                       // When that service belongs to this package it gets
                                                                       // action code 111. When it belongs to another
                                                                       // package nothing is sent, but isRunning is still
                                                                       // set, so no new service is started.
                                                                       if (info.service.getPackageName()
                                                                               .equals(application.getPackageName())) {
                                                                           try {
                                                                               Intent serviceIntent = new Intent(activity, LanveriaPushService.class);
                                                                               serviceIntent.putExtra("startServiceAction",
                                                                                       111);
                                                                               application.startService(serviceIntent);
                                                                               isRunning = true;
                                                                           } catch (Exception e) {
                                                                               Logger.error("onActivityResumed, start service error: " + e.toString());
                                                                               e.printStackTrace();
                                                                           }
                                                                       }
                                                                       isRunning = true;
                                                                       break;
                                                                   }
                                                               }
                                                               Logger.debug("LanveriaPushManager onActivityResumed isRunning = " + isRunning);
                                                               // Reached only when no LanveriaPushService runs in
                                                               // any package; this package's copy is then started
                                                               // with action code 106 and no bundle.
                                                               if (!isRunning) {
                                                                   startPushService(application, 106, null);
                                                               }
                                                           }

                                                           @Override
                                                           public void onActivityPaused(Activity activity) {
                                                           }

                                                           @Override
                                                           public void onActivityStopped(Activity activity) {
                                                           }

                                                           @Override
                                                           public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                                                           }

                                                           @Override
                                                           public void onActivityDestroyed(Activity activity) {
                                                           }
                                                       }

        );
    }

    /**
     * 接入app将自己的信息传给BoyaaPushService
     *
     * @param application 接入的应用
     * @param appId       appid
     */
    public static void regist(@NonNull Application application, String appId) {
        // The null check still runs despite @NonNull, since the annotation is not enforced at
        // runtime.
        if (application == null) {
            Logger.error("LanveriaPushManager regist ,application==null,return");
            return;
        }
        // registerActivityLifecycleCallbacks exists from API 14, so older devices skip the resume
        // hook but still send the registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            init(application);
        }
        Bundle bundle = new Bundle();
        String packageName = application.getPackageName();
        bundle.putString("appId", appId);
        bundle.putString("packageName", packageName);
        Logger.info("LanveriaPushManager ,regist appId = " + appId + " packageName = " + packageName);
        // The appId and packageName bundle travels to LanveriaPushService under
        // startServiceBundle.
        startPushService(application, 101, bundle);
    }

    /**
     * 设置是否在控制台输出log，发版请设置false
     *
     * @param context   application的指针
     * @param debugMode 是否在控制台输出log
     */
    public static void setDebug(Context context, boolean debugMode) {
        // Takes effect in this process at once, and the stored flag lets
        // LanveriaPushKeepAliveReceiver restore it later.
        Logger.setEnabled(debugMode);
        PushPreferences.putBoolean(context, "debugMode", debugMode);
    }

    /**
     * 启动BoyaaPushService服务
     *
     * @param context 上下文
     * @param action  启动服务做的事
     * @param bundle  传递的参数的Bundle
     */
    private static void startPushService(Context context, int action, Bundle bundle) {
        try {
            // 停止其他应用中正在运行的BoyaaPushService
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> list = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            Logger.info("LanveriaPushManager LanveriaPushService list.size() = " + list.size());
            // Only the first LanveriaPushService under another package is stopped; a match in this
            // package is skipped, so the own service keeps running.
            for (ActivityManager.RunningServiceInfo info : list) {
                String className = info.service.getClassName();
                if (className.equals("com.lanveria.android.push.main.LanveriaPushService")
                        && !info.service.getPackageName().equals(context.getPackageName())) {
                    Intent intent = new Intent();
                    intent.setComponent(info.service);
                    context.stopService(intent);
                    break;
                }
            }
            // The class is looked up by name, so an app that lacks it gets a logged
            // ClassNotFoundException rather than a crash. bundle may be null, as in the call from
            // onActivityResumed.
            Intent intent = new Intent(context,
                    Class.forName("com.lanveria.android.push.main.LanveriaPushService"));
            intent.putExtra("startServiceAction", action);
            intent.putExtra("startServiceBundle", bundle);
            context.startService(intent);
        } catch (ClassNotFoundException e) {
            Logger.error("请检查sdk接入是否正常:" + e.toString());
            e.printStackTrace();
        }
    }


}
