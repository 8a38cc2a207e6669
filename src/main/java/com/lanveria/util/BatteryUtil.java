package com.lanveria.util;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Answers Lua with the battery level in percent (0-100), read from the sticky battery broadcast.
 */
public class BatteryUtil {

	/** Answers under event; no battery information answers the failure. */
	public static void getBatteryLevel(String event) {
		// A null receiver registers nothing and only returns the last sticky battery broadcast, or
		// null when there is none.
		Intent battery = GameActivity.mActivity.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		String level = null;
		if (battery != null) {
			int value = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// -1 marks a missing extra, and scale > 0 avoids dividing by zero. Example: level 45
			// of scale 50 gives 90.
			if (value >= 0 && scale > 0) {
				level = String.valueOf(value * 100 / scale);
			}
		}
		HandlerManager.getHandlerManager().luaCallEvent(event, level);
	}
}
