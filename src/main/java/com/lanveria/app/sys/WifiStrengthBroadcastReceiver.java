package com.lanveria.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Keeps the last Wi-Fi signal level (0-4) from the RSSI_CHANGED broadcasts Game registers it for.
 */
public class WifiStrengthBroadcastReceiver extends BroadcastReceiver {

	/**
	 * calculateSignalLevel gives levels 0 to LEVELS-1, here 0 to 4.
	 */
	private static final int LEVELS = 5;
	private static int sStrength = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as Integer.MIN_VALUE, which is below any RSSI and maps to
			// level 0.
			int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Integer.MIN_VALUE);
			sStrength = WifiManager.calculateSignalLevel(rssi, LEVELS);
		}
	}

	public static int getStrength() {
		return sStrength;
	}
}
