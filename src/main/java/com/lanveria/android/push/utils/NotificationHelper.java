/*
 * Turns a pushed text message into a system notification. showNotification checks its inputs and
 * the message type, picks an icon, and builds an auto-cancelling notification with default sound,
 * vibration and lights. It then attaches a PendingIntent that starts
 * LanveriaNotificationClickService with the message. Before posting, it bumps the shared
 * MESSAGE_COUNT and pushes it to the launcher badge through PushUtils, which resets the count when
 * a notification is clicked.
 */
package com.lanveria.android.push.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaNotificationClickService;

/**
 * 通知栏工具帮助类
 * 
 */
public class NotificationHelper {
    /**
     * 通知栏Intent设置信息标识
     */
    public static final String NOTIFICATION_MESSAGE = "message";
    /**
     * Running badge total, pre-incremented before each post, so the first notification after a
     * reset shows 1; PushUtils.onNotificationClick sets it back to 0.
     */
    public static int MESSAGE_COUNT=0;


    /**
     * 获取Builder对象
     * @param context 上下文
     * @param message 消息
     * @param drawableId 图标
     * @return Builder对象
     */
    private static NotificationCompat.Builder getDefaultBuilder(Context context, LanveriaPushMessage message, int drawableId){
            // The same resource id feeds both the small icon and the decoded large icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(drawableId) //通知栏的图标
                     .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId)) //设置大图标
                    .setContentTitle(message.getTitle())//设置通知标题
                    .setContentText(message.getContent())//设置通知内容
            .setAutoCancel(true) //通知栏上的图标设置为自动取消，（点击是消失）
                    .setDefaults(Notification.DEFAULT_ALL) //加上声音，震动和闪光。
            .setWhen(System.currentTimeMillis()) //设置发生时间
            .setPriority(Notification.PRIORITY_DEFAULT); //设置优先级。
            return builder;
    }

    /**
     * 获取默认图标ID<br>
     *     依次在drawable和mipmap中获取boyaa_push_icon，都为-1时再依次获取ic_launcher<br>
     *         全部为-1的话，返回-1<br>
     * @param context 上下文
     * @return 图标ID
     */
    private static int getDrawable(Context context){
        // Checks four places in order and stops at the first hit: drawable, then mipmap, for
        // lanveria_push_icon, then drawable, then mipmap, for ic_launcher. If all four give -1,
        // that is logged and -1 is returned.
        int iconId = -1;
        iconId = ResourceUtils.getInstance(context).getDrawableId("lanveria_push_icon");
        if(iconId==-1){
            // 尝试在mipmap中获取boyaa_push_icon
            iconId = ResourceUtils.getInstance(context).getMipmapId("lanveria_push_icon");
        }
        if(iconId==-1)
            iconId = ResourceUtils.getInstance(context).getDrawableId("ic_launcher");
        if(iconId==-1)
            iconId = ResourceUtils.getInstance(context).getMipmapId("ic_launcher");
        if(iconId==-1)
            Logger.error("NotificationHelper showNormalNotification,drawable==-1,请配置名称为boyaa_push_icon或者ic_launcher的资源图片");
            return iconId;
    }

    /**
     * 
     * 显示普通通知栏消息
     * @param context 上下文
     * @param builder Builder对象
     * @param message 推送消息对象
     */
    private static void showNormalNotification(Context context, NotificationCompat.Builder builder, LanveriaPushMessage message) {
        Logger.debug("NotificationHelper.showNormalNotification(Context context, NotificationCompat.Builder builder,Intent intent, int msgid, int notifyId)");
        Intent intent = new Intent(context, LanveriaNotificationClickService.class);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        // The message id is the request code, so each notification keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras only of one with the same message id.
        PendingIntent pendingIntent = PendingIntent.getService(context, (int)message.getMsgid(),
        		intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is built before the badge step because the brandXiaomi path writes the
        // count into this Notification object, so that must happen before notify() posts it.
        Notification notification = builder.build();
        // The brand is trimmed and upper-cased before the comparison, so case and surrounding
        // spaces do not matter. Every other brand goes through PushUtils.setBadgeCount, which
        // picks a launcher-specific method.
        if (Build.BRAND.trim().toUpperCase().equals("XIAOMI")){
            // Set Xiaomi Badge
            PushUtils.setBadgeWithNotification(context, ++MESSAGE_COUNT,notification);
        } else{
            // Set Normal Badge
            PushUtils.setBadgeCount(context, ++MESSAGE_COUNT);
        }
        // The message id cast to int is the notification id, so a later message with the same id
        // replaces this one on screen instead of adding a second entry.
        notificationManager.notify((int)message.getMsgid(), notification);
    }

    /**
     * 
     * 显示通知栏的入口<br>
     * @param context 上下文
     * @param message 推送消息对象
     */
    public static void showNotification(@NonNull Context context, @NonNull LanveriaPushMessage message){
        Logger.debug("NotificationHelper.showNormalNotification msg = " + message.toString());
        if (context == null) {
            Logger.error("NotificationHelper showNormalNotification,context==null,return");
            return;
        }
        if (message == null) {
            Logger.error("NotificationHelper showNormalNotification,msg==null,return");
            return;
        }
        // 类型1为文本消息
        if (message.getType() == PushConstants.TYPE_APP_MESSAGE) {
            int drawableId = getDrawable(context);
            NotificationCompat.Builder builder = getDefaultBuilder(context, message, drawableId);
            showNormalNotification(context, builder, message);
            return;
        } else {
            Logger.debug("NotificationHelper.showNormalNotification msg.getType = " + message.getType() + "非文本消息当前版本无法处理");
            return;
        }
    }
}
