package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which is not served
 * anywhere reachable. It sends nothing: it records each call it is told, in order, in RECORDS and
 * prints it, so a run shows what the analytics would have received.
 */
public class MobclickAgent {

	public static final List<String> RECORDS = new ArrayList<String>();

	private static void record(String entry) {
		synchronized (RECORDS) {
			RECORDS.add(entry);
		}
		System.out.println("MobclickAgent: " + entry);
	}

	/**
	 * Only records here; unlike Umeng, no crash capture is turned on or off.
	 */
	public static void setCatchUncaughtExceptions(boolean enabled) {
		record("setCatchUncaughtExceptions " + enabled);
	}

	public static void onResume(Context context) {
		record("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		record("onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		record("onEvent " + eventId + " " + attributes);
	}

	public static void reportError(Context context, String error) {
		record("reportError " + error);
	}
}
