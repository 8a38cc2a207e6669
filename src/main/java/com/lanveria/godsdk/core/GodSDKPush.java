package com.lanveria.godsdk.core;

import android.content.Context;
import android.content.Intent;

/**
 * Hands what a push plug-in receives to the app: a broadcast limited to the app's own package,
 * carrying the value and the name of the push it came from.
 */
public class GodSDKPush {

	public static final String ACTION_GET_REGISTRATION_ID = "com.lanveria.godsdk.push.GET_REGISTRATION_ID";
	public static final String ACTION_RECEIVE_RAW_DATA = "com.lanveria.godsdk.push.RECEIVE_RAW_DATA";
	public static final String EXTRA_VALUE = "value";
	public static final String EXTRA_PUSH_NAME = "pushName";

	public static void broadcastGetRegistrationId(Context context, String registrationId, String pushName) {
		broadcast(context, ACTION_GET_REGISTRATION_ID, registrationId, pushName);
	}

	public static void broadcastReceiveRawData(Context context, String data, String pushName) {
		broadcast(context, ACTION_RECEIVE_RAW_DATA, data, pushName);
	}

	private static void broadcast(Context context, String action, String value, String pushName) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_VALUE, value);
		intent.putExtra(EXTRA_PUSH_NAME, pushName);
		context.sendBroadcast(intent);
	}
}
