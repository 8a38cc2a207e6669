package com.lanveria.android.push.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Shared mutable settings; contextRef is weak so keeping it here does not hold a Context alive.
 */
public class PushConstants{
    // 上下文应用
    public static WeakReference<Context> contextRef;
    // 用ClientId作为存储关键字
    public static String clientIdKey = "clientId";
    // 用ClientId保存获取的ClientId信息
    public static String clientIdValue = "";
    public static int maxCount = 10;
    public static int enabledFlag = 1;
    public static int mode = 1;
    public static int defaultState = 0;
    public static int intervalSeconds = 30;
    //当前连接方式
    public static String currentNetworkTagKey = "currentNetworkTag";
}
