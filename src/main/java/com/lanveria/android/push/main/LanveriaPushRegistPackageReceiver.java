/*
 * Rebuilds the stored app record when the registPackage broadcast arrives. It reads the "app_id"
 * entry from this app's manifest meta-data and saves it with this app's package name through
 * PushDao.insertAppInfo. Any other action is logged but ignored.
 */
package com.lanveria.android.push.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.utils.Logger;

/**
 * 广播接收器,用来处理注册package包名的情况
 * 收到消息com.lanveria.android.push.registPackage时,
 * 重新把包名和appId写入数据库
 */

public class LanveriaPushRegistPackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        Logger.info("LanveriaPushRegistPackageReceiver 保存包名和appId的数据库文件被删除,重新加入数据库中:" + context.getPackageName());
        if (action.equals("com.lanveria.android.push.registPackage")) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                // GET_META_DATA is needed for metaData to be filled in; a NameNotFoundException
                // for this app's own package is only printed, and nothing is saved.
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = applicationInfo.metaData;
                String appId = bundle.getString("app_id");
                AppInfo appInfo = new AppInfo();
                appInfo.setAppId(appId);
                appInfo.setPackageName(context.getPackageName());
                PushDao.insertAppInfo(context,appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
