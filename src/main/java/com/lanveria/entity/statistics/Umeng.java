package com.lanveria.entity.statistics;

import android.content.Context;

import com.lanveria.app.debug.Log;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Umeng analytics for Lua: the start, events (1211) and errors (1217). Sessions follow Game's
 * onResume/onPause, which call MobclickAgent themselves.
 */
public class Umeng {

	private static final String TAG = "Umeng";

	/** Starts the analytics: uncaught exceptions are reported as errors. */
	public static void init(Context context) {
		MobclickAgent.setCatchUncaughtExceptions(true);
	}

	/**
	 * Counts an event. Lua's JSON names it under "eventId"; every other key is an attribute of
	 * the event, e.g. {"eventId": "buy", "item": "gold"}.
	 */
	public static void event(Context context, String data) {
		try {
			JSONObject json = new JSONObject(data);
			Map<String, String> attributes = new TreeMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!"eventId".equals(key)) {
					attributes.put(key, json.optString(key));
				}
			}
			MobclickAgent.onEvent(context, json.getString("eventId"), attributes);
		} catch (Exception e) {
			Log.e(TAG, "event: " + e);
		}
	}

	/** Reports an error that Lua caught; the text Lua gives is the report. */
	public static void error(Context context, String data) {
		MobclickAgent.reportError(context, data);
	}
}
