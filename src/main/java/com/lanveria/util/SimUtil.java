package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanveria.app.debug.Log;
import com.lanveria.app.sys.SysInfo;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Identity of the phone, read from the game's activity.
 */
public class SimUtil {

	private static final String TAG = "SimUtil";

	/** The device id, as SysInfo reads it for Lua. */
	public static String getDeviceId() {
		return SysInfo.onGetDeviceId(GameActivity.mActivity, true);
	}

	/** The Wi-Fi MAC address, or "" when it cannot be read. */
	public static String getLocalMacAddress() {
		try {
			// The application context is used so the Wi-Fi service does not hold on to the
			// activity.
			WifiManager wifi = (WifiManager) GameActivity.mActivity.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// A failure, null info or a null address all end in the empty string, so callers never
			// get null.
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocalMacAddress: " + e);
		}
		return "";
	}
}
