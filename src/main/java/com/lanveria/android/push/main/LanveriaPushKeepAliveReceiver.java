/*
 * Keeps a LanveriaPushService running for the apps recorded in the shared AppInfo table, and
 * removes uninstalled apps from that table. On a package-removed broadcast it deletes the matching
 * row. On any other broadcast it checks the running services; if no LanveriaPushService is found,
 * it picks a package to host the service and starts it there. In an ordered broadcast the chosen
 * package is written as result data, so later receivers in the chain see it and skip their own
 * start.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.PushPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 广播接收器，用来启动BoyaaPushService保活
 */

public class LanveriaPushKeepAliveReceiver extends BroadcastReceiver {
    /**
     * 判断BoyaaPushService是否在运行，如果没有则启动服务
     *
     * @param context 上下文
     */
    private void restartPushServiceIfStopped(Context context, boolean isOrder) {
        // A LanveriaPushService in any package counts as running.
        boolean isRunning = isPushServiceRunning(context);
        Logger.info("LanveriaPushKeepAliveReceiver ,LanveriaPushService isRunning:" + isRunning);
        if (!isRunning) {
            String pkgName = null;
            try {
                // 启动服务
                pkgName = getServicePackageName(context);
                // pkgName stays null if getServicePackageName itself threw, and in the ordered
                // case that null then becomes the result data.
                ComponentName componentName = 
                		new ComponentName(pkgName, "com.lanveria.android.push.main.LanveriaPushService");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.putExtra("startServiceAction", 106);
                context.startService(intent);
            } catch (Exception e) {
                Logger.error("startPushService, start service error: " + e.toString());
                e.printStackTrace();
            }
            if (isOrder) {
                // Setting result data marks this ordered broadcast as handled, so later receivers
                // see non-empty data and do nothing. When the service was already running nothing
                // is set, and the next receiver repeats the check.
                setResultData(pkgName);
            } else {
                // For unordered broadcasts, the 500 ms pause is taken after the start attempt and
                // before onReceive returns.
                SystemClock.sleep(500);
            }
        }
    }

    /**
     * 用来判断BoyaaPushService服务是否运行
     *
     * @param context 上下文
     * @return 运行返回true，否则返回false
     */
    private boolean isPushServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : list) {
            String className = info.service.getClassName();
            if (className.equals("com.lanveria.android.push.main.LanveriaPushService")) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }

    /**
     * @param pkgName 被判断的包名
     * @return 已安装返回true，反之false
     */
    private boolean isPackageInstalled(Context context, String pkgName) {
        boolean result = true;
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the usual path to false; the null check covers a null return.
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 获取用于启动服务的packageName
     *
     * @param context 上下文
     * @return 返回被选择的packageName
     */
    private String getServicePackageName(Context context) {
        // A registered package that already has a running service is preferred over a random pick.
        String pkgName = getRunningServicePackageName(context);
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = context.getPackageName();
            List<AppInfo> list = PushDao.loadAllAppInfo(context);
            if (list != null && !list.isEmpty()) {
                int size = list.size();
                Random random = new Random();
                // Example with three rows and a random start of 1: rows 1, 2 and 0 are tried in
                // that order, and each uninstalled one is deleted from the table. If all three are
                // gone, left reaches 0 and this app's own package is used.
                int index = random.nextInt(size);
                pkgName = list.get(index).getPackageName();
                int left = size;
                while (true) {
                    if (isPackageInstalled(context, pkgName)) {
                        break;
                    } else {
                        PushDao.deleteAppInfo(context, list.get(index));
                        // 全部已卸载时用自己的包名
                        if (--left == 0) {
                            pkgName = context.getPackageName();
                            break;
                        }
                        index = (index + 1) % size;
                        pkgName = list.get(index).getPackageName();
                    }
                }
            } else {
                // With no registered apps, this app's package is returned and the broadcast asks
                // other apps to register. FLAG_INCLUDE_STOPPED_PACKAGES, available from API 12,
                // lets apps in the stopped state receive it.
                Intent intent = new Intent("com.lanveria.android.push.registPackage");
                if (Build.VERSION.SDK_INT >= 12) {
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                context.sendBroadcast(intent);
            }
        }
        Logger.info("LanveriaPushKeepAliveReceiver getServicePackageName = " + pkgName);
        return pkgName;
    }

    /**
     * 获取推送SDK正在运行的packageName
     *
     * @param context 上下文
     * @return 没有返回空字符串，有返回则返回找到的packageName
     */
    private String getRunningServicePackageName(Context context) {
        // 从数据库获取接入SDK的包名
        List<String> packageNames = getServicePackageNames(context);
        Logger.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName packageNames.size = " + packageNames.size());
        for (String name : packageNames) {
            Logger.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName packageNames = " + name);
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取正在运行的所有的servicelist
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        Logger.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName list.size() = " +
                list.size());
        // Returns the package of the first running service, of any class, whose package is in the
        // table; the order follows getRunningServices.
        for (ActivityManager.RunningServiceInfo item : list) {
            String pkgName = item.service.getPackageName();
            if (packageNames.contains(pkgName)) {
                Logger.debug("LanveriaPushKeepAliveReceiver getRunningServicePackageName " +
                        "runningServiceInfo.service.getPackageName() = " + pkgName);
                return pkgName;
            }
        }
        return "";
    }

    /**
     * 获取推送SDK所接入的包名
     *
     * @param context 上下文
     * @return 返回包名列表
     */
    private List<String> getServicePackageNames(Context context) {
        List<String> result = new ArrayList<>();
        List<AppInfo> appInfos = PushDao.loadAllAppInfo(context);
        // A null list from an unavailable database yields an empty result, so callers never get
        // null.
        if (appInfos != null && !appInfos.isEmpty()) {
            for (AppInfo appInfo : appInfos) {
                String pkg = appInfo.getPackageName();
                result.add(pkg);
                Logger.debug("LanveriaPushKeepAliveReceiver getServicePackageNames appPkg = " + pkg);
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging follows the debugMode flag saved by LanveriaPushManager.setDebug, which is read
        // again on each broadcast.
        Logger.setEnabled(PushPreferences.getBoolean(context, "debugMode", false));
        String action = intent.getAction();
        Logger.info("LanveriaPushKeepAliveReceiver", "action = " + action);
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String data = intent.getDataString();
            // Package-removed data has the form package:<name>, so the part after the colon is the
            // removed package. The AppInfo carries only that name, so rows are matched on package
            // name alone.
            String removedPkg = data.split(":")[1];
            Logger.info("removedPkg = " + removedPkg);
            AppInfo appInfo = new AppInfo();
            appInfo.setPackageName(removedPkg);
            // 卸载广播的数据格式为 package:包名
            PushDao.deleteAppInfo(context, appInfo);
        } else {
            // Empty result data means no earlier receiver of this ordered broadcast has started
            // the service.
            if (isOrderedBroadcast()) {
                if (TextUtils.isEmpty(getResultData())) {
                    restartPushServiceIfStopped(context, true);
                }
            } else {
                restartPushServiceIfStopped(context, false);
            }
        }
    }
}
