package com.lanveria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Answers Lua with the device's memory in MB: the total under kGetMemory, the available under
 * kGetAvailMemory.
 */
public class MemoryUtil {

	/**
	 * Bytes per MB. Integer division drops the remainder: 3,221,225,472 bytes gives 3072.
	 */
	private static final long MB = 1024 * 1024;

	public static void getMemory() {
		ActivityManager am = (ActivityManager) GameActivity.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Two separate events, the total first and then the available memory.
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetMemory, String.valueOf(info.totalMem / MB));
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetAvailMemory, String.valueOf(info.availMem / MB));
	}
}
