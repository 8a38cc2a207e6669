/*
 * Sets the app icon's unread badge across launchers. setBadgeCount upper-cases the device brand
 * and dispatches to a brand method. Each brand method broadcasts an intent, calls or inserts into
 * a launcher content provider, or tries one and falls back to the other. The brandXiaomi case
 * differs: its count is written into the Notification by reflection, so NotificationHelper calls
 * setBadgeWithNotification instead. Failures inside each method's try block are caught and only
 * logged.
 */
package com.lanveria.android.push.utils;

import android.app.Notification;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 推送Util类
 * <p>
 * 主要是根据框架获取合适的位置设置Badge数
 * The class of the pusher Util
 * <p>
 * It is mainly to obtain the appropriate location setting badge according to the framework.
 */
public class PushUtils {

    /**
     * Created lazily on the main thread only, because AsyncQueryHandler delivers results on the
     * Looper of the thread that creates it; it is then reused for every later insert through
     * setSonyBadgeViaProvider.
     */
    private static AsyncQueryHandler queryHandler;

    /**
     * The brand constants are compared against the trimmed, upper-cased Build.BRAND, so each must
     * stay upper-case to match.
     */
    private static String brandXiaomi = "XIAOMI";

    private static String brandSamsung = "SAMSUNG";

    private static String brandHonor = "HONOR";

    private static String brandHuawei = "HUAWEI";

    private static String brandNova = "NOVA";

    private static String brandSony = "SONY";

    private static String brandVivo = "VIVO";

    private static String brandOppo = "OPPO";

    private static String brandLg = "LG";

    private static String brandZuk = "ZUK";

    private static String brandHtc = "HTC";

    /**
     * Finds this package's launcher activity by resolving a MAIN/LAUNCHER intent limited to the
     * package, first with MATCH_DEFAULT_ONLY and then with no flags if that finds nothing. The
     * returned fully qualified activity class name is what the badge intents and providers below
     * send to identify the icon.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        ResolveInfo resolveInfo = packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            resolveInfo = packageManager.resolveActivity(intent, 0);
        }

        return resolveInfo.activityInfo.name;
    }

    /**
     * Fire-and-forget insert: token 0 and a null cookie, since the anonymous handler overrides no
     * completion callback.
     */
    private static void insertSonyBadge(ContentValues contentValues) {
        queryHandler.startInsert(0, null,
                Uri.parse("content://com.sonymobile.home.resourceprovider/badge"), contentValues);
    }

    public static void setBadgeCount(Context context, int count) {

        // A BRAND with lower case or surrounding spaces still matches, since only the trimmed
        // upper-cased form is compared. brandLg shares the Samsung broadcast, and any unlisted
        // brand, brandXiaomi included, gets the generic BADGE_COUNT_UPDATE broadcast.
        String OSName = Build.BRAND.trim().toUpperCase();
        Log.d("ShortcutBadgerUtils", "setBadgerCount OSName=" + OSName);
        if (OSName.equals(brandSamsung) || OSName.equals(brandLg)) {
            setSamsungBadge(context, count);
        } else if (OSName.equals(brandHuawei) || OSName.equals(brandHonor)) {
            setHuaweiBadge(context, count);
        } else if (OSName.equals(brandNova)) {
            setNovaBadge(context, count);
        } else if (OSName.equals(brandSony)) {
            setSonyBadge(context, count);
        } else if (OSName.equals(brandVivo)) {
            setVivoBadge(context, count);
        } else if (OSName.equals(brandOppo)) {
            setOppoBadge(context, count);
        } else if (OSName.equals(brandZuk)) {
            setZukBadge(context, count);
        } else if (OSName.equals(brandHtc)) {
            setHtcBadge(context, count);
        } else {
            setDefaultBadge(context, count);
        }
    }

    /**
     * Needs the Notification that is about to be posted, so callers must apply the count before
     * NotificationManager.notify().
     */
    public static void setBadgeWithNotification(Context context, int count, Notification notification) {
        setXiaomiBadge(context, count, notification);
    }

    /**
     * Synchronous counterpart of insertSonyBadge, used off the main thread where queryHandler is
     * not created. It goes through the application context's resolver.
     */
    private static void insertBadgeValues(Context context, ContentValues contentValues) {
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        contentResolver.insert(Uri.parse("content://com.sonymobile.home.resourceprovider/badge"),
                contentValues);
    }

    /**
     * True when at least one broadcast receiver matches; callers use it to skip broadcasts that no
     * launcher would receive.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
        return list != null && list.size() > 0;
    }

    /**
     * Runs the same brand dispatch with count 0; on the Sony broadcast path that also turns
     * SHOW_MESSAGE off.
     */
    public static void resetBadge(Context context) {
        setBadgeCount(context, 0);
    }

    /**
     * Notification clicked: the shown count starts again from 0 and the badge is cleared.
     */
    public static void onNotificationClick(Context context) {
        // Clears the shared counter first, so the next notification's badge restarts at 1.
        NotificationHelper.MESSAGE_COUNT = 0;
        resetBadge(context);
    }

    /**
     * The launcher class name is resolved outside the try, so only building and sending the intent
     * is covered by the catch below.
     */
    private static void setSamsungBadge(Context context, int number) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        try {
            Intent badge_count_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badge_count_intent.putExtra("badge_count", number);
            badge_count_intent.putExtra("badge_count_package_name", context.getPackageName());
            badge_count_intent.putExtra("badge_count_class_name", launcherClassName);
            // Throwing here routes an unresolvable intent to the catch, so nothing is broadcast
            // and the failure is only logged.
            if (!isIntentResolvable(context, badge_count_intent)) {
                throw new Exception("unable to resolve intent: " + badge_count_intent.toString());
            }
            context.sendBroadcast(badge_count_intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SAMSUNG Badge error", "set Badge failed");
        }
    }

    private static void setXiaomiBadge(Context context, int count, Notification notification) {
        try {
            // Reads the Notification's extraNotification field and calls its setMessageCount(int).
            // Where the field or method does not exist or cannot be accessed, the reflective call
            // throws and the catch only logs.
            Field extraField = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = extraField.get(notification);
            Method setMessageCount = extraNotification.getClass().getDeclaredMethod("setMessageCount", Integer.TYPE);
            setMessageCount.invoke(extraNotification, count);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Xiaomi Badge error", "set Badge failed");
        }
    }

    private static void setHuaweiBadge(Context context, int count) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", getLauncherClassName(context));
            // The launcher provider's change_badge method takes the package, the launcher class
            // and the count in one Bundle.
            bundle.putInt("badgenumber", count);
            context.getContentResolver()
                    .call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge",
                            null, bundle);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HUAWEI Badge error", "set Badge failed");
        }
    }

    /**
     * Non-null when a provider with this home authority is installed; that decides between the
     * provider insert and the older broadcast.
     */
    private static boolean isSonyProviderAvailable(Context context) {
        return context.getPackageManager()
                .resolveContentProvider("com.sonymobile.home.resourceprovider", 0) != null;
    }

    private static void setSonyBadge(Context context, int number) {
        try {
            if (isSonyProviderAvailable(context)) {
                setSonyBadgeViaProvider(context, number);
            } else {
                sendSonyBroadcast(context, number);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SONY Badge error", "set Badge failed");
        }
    }

    private static void setSonyBadgeViaProvider(Context context, int number) {
        // Negative counts are ignored on the provider path, so nothing is written.
        if (number >= 0) {
            ContentValues contentValues = buildSonyValues(context, number);
            // On the main thread the insert is queued asynchronously so it does not block; on any
            // other thread it runs directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (queryHandler == null) {
                    queryHandler = new AsyncQueryHandler(
                            context.getApplicationContext().getContentResolver()) {
                    };
                }
                insertSonyBadge(contentValues);
            } else {
                insertBadgeValues(context, contentValues);
            }
        }
    }

    private static ContentValues buildSonyValues(Context context, int number) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("badge_count", number);
        contentValues.put("package_name", context.getPackageName());
        contentValues.put("activity_name", getLauncherClassName(context));
        return contentValues;
    }

    private static void sendSonyBroadcast(Context context, int number) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent
                .putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                getLauncherClassName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                String.valueOf(number));
        // SHOW_MESSAGE is false for 0 or below, so resetBadge hides this badge instead of showing
        // "0".
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", number > 0);
        context.sendBroadcast(intent);
    }

    private static void setVivoBadge(Context context, int number) {
        try {
            Intent badge_count_intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            badge_count_intent.putExtra("packageName", context.getPackageName());
            badge_count_intent.putExtra("className", getLauncherClassName(context));
            badge_count_intent.putExtra("notificationNum", number);
            // An unresolvable intent goes to the catch, so nothing is sent.
            if (!isIntentResolvable(context, badge_count_intent)) {
                throw new Exception("unable to resolve intent: " + badge_count_intent.toString());
            }
            Log.d("VIVO", "resolve intent success");
            context.sendBroadcast(badge_count_intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VIVO Badge error", "set Badge failed");
        }
    }

    private static void setOppoBadge(Context context, int number) {
        try {
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("packageName", context.getPackageName());
            // The same count is put under both upgradeNumber and number.
            intent.putExtra("upgradeNumber", number);
            intent.putExtra("number", number);
            // When no receiver handles the broadcast, the code falls back to the badge provider's
            // setAppBadgeCount call with app_badge_count.
            if (isIntentResolvable(context, intent)) {
                Log.d("OPPO", "canResolveBroadcast");
                context.sendBroadcast(intent);
            } else {
                Log.d("OPPO", "can not ResolveBroadcast");
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", number);
                context.getContentResolver()
                        .call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null,
                                bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OPPO Badge error", "set Badge failed");
        }
    }

    private static void setZukBadge(Context context, int number) {
        // Same provider and method as the setOppoBadge fallback; if the provider is absent the
        // call throws and the catch only logs.
        Uri uri = Uri.parse("content://com.android.badge/badge");
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("app_badge_count", number);
            context.getContentResolver().call(uri, "setAppBadgeCount", null, bundle);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ZUK Badge error", "set Badge failed");
        }
    }

    private static void setHtcBadge(Context context, int number) {
        try {
            Intent setNotificationIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
            // getLaunchIntentForPackage can return null when the package has no launcher activity;
            // the exception from getComponent then lands in the catch below.
            ComponentName componentName = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()).getComponent();
            setNotificationIntent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
            setNotificationIntent.putExtra("com.htc.launcher.extra.COUNT", number);
            Intent updateShortcutIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
            updateShortcutIntent.putExtra("packagename", context.getPackageName());
            updateShortcutIntent.putExtra("count", number);
            // Fails only when neither intent resolves; if either one does, both are broadcast.
            if (!isIntentResolvable(context, setNotificationIntent) && !isIntentResolvable(context, updateShortcutIntent)) {
                Log.e("HTC Badge error", "unable to resolve intent: " + updateShortcutIntent.toString());
                throw new Exception("unable to resolve intent: " + updateShortcutIntent.toString() + ", intent1: "
                        + setNotificationIntent.toString());
            }
            context.sendBroadcast(setNotificationIntent);
            context.sendBroadcast(updateShortcutIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HTC Badge error", "set Badge failed");
        }
    }

    private static void setNovaBadge(Context context, int number) {
        try {
            ContentValues contentValues = new ContentValues();
            // The tag is package/launcherClass, for example
            // com.example.app/com.example.app.MainActivity, stored next to the count.
            contentValues.put(
                    "tag",
                    context.getPackageName() + "/" + getLauncherClassName(context));
            contentValues.put("count", number);
            context.getContentResolver()
                    .insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NOVA Badge error", "set Badge failed");
        }
    }

    /**
     * Fallback for unlisted brands: the same BADGE_COUNT_UPDATE broadcast as the Samsung path,
     * skipped with a log when no receiver matches.
     */
    private static void setDefaultBadge(Context context, int number) {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", number);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", getLauncherClassName(context));
            if (!isIntentResolvable(context, intent)) {
                throw new Exception("unable to resolve intent: " + intent.toString());
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Default Badge error", "set Badge failed");
        }
    }


}
