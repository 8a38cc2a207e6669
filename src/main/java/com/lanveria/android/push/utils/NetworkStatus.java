/*
 * Answers questions about the current connection from ConnectivityManager's active network. Every
 * public method goes through getActiveNetwork, which returns null for a null context or a missing
 * service. A null result means offline (false) or an empty key.
 */
package com.lanveria.android.push.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkStatus {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo itself is null when there is no default network, which is the third
        // way to reach null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 当前网络是否已连接
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network can be active yet not connected, for example while it is still connecting, so
        // both checks are needed.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkReady(Context context) {
        // Both aliases give exactly the same answer as isOnline.
        return isOnline(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    /**
     * 标识当前网络的关键字(网络类型_子类型),无网络时为空字符串
     */
    public static String getNetworkKey(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "";
        }
        // For example, a mobile network of type MOBILE with subtype LTE gives "MOBILE_LTE".
        return info.getTypeName() + "_" + info.getSubtypeName();
    }
}
