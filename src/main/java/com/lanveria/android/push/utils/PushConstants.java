/*
 * Holds process-wide settings and fixed codes shared by the push code: a weak reference to a
 * Context, storage key names and values, the login key, and the message type and status constants.
 * Only TYPE_STATUS, TYPE_APP_MESSAGE and the STATUS_ codes are final; every other field is public,
 * static and writable from anywhere.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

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
    // 登录回复中解出的通信密钥,未登录时为空
    public static String trueKey = "";
    // 推送服务发给应用的状态消息类型(ext为状态码),不与服务器下发的消息类型重合
    public static final int TYPE_STATUS = -1;
    // 应用消息类型:文本消息
    public static final int TYPE_APP_MESSAGE = 1;
    // 状态码:已登录
    public static final int STATUS_LOGGED_IN = 1;
    // 状态码:连接失败
    public static final int STATUS_CONNECT_FAILED = 2;
}
