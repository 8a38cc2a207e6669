/*
 * Started by LanveriaPushService on API 18 to 24, this service posts a foreground notification
 * under id 250, the id that service also uses. One second later a background thread stops
 * foreground, cancels id 250 and stops this service. Below API 18 it does nothing.
 */
package com.lanveria.android.push.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.lanveria.android.push.utils.ResourceUtils;

public class LanveriaPushStartForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The icon lookup follows the same order as LanveriaPushService; a result of -1 means that
        // no resource was found.
        if(Build.VERSION.SDK_INT>=18){
            Notification.Builder builder = new Notification.Builder(this);
            int iconId = ResourceUtils.getInstance(LanveriaPushStartForegroundService.this).getDrawableId("lanveria_push_icon");
            if (iconId == -1) {
                iconId = ResourceUtils.getInstance(LanveriaPushStartForegroundService.this).getMipmapId("lanveria_push_icon");
            }
            if (iconId == -1) {
                iconId = ResourceUtils.getInstance(LanveriaPushStartForegroundService.this).getDrawableId("ic_launcher");
            }
            if (iconId == -1) {
                iconId = ResourceUtils.getInstance(LanveriaPushStartForegroundService.this).getMipmapId("ic_launcher");
            }
            builder.setSmallIcon(iconId);
            startForeground(250, builder.build());
            // Runs off the main thread so that the one-second wait before cancelling does not
            // block onStartCommand.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 延迟一秒关闭通知
                    SystemClock.sleep(1000);
                    // 关闭通知栏
                    stopForeground(true);
                    // 去掉通知
                    NotificationManager notifiManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    notifiManager.cancel(250);
                    // 关闭自己
                    stopSelf();
                }
            }).start();
        }

        return START_STICKY;
    }


}
