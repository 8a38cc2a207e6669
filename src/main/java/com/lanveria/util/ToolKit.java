package com.lanveria.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * The engine's network commands (512, 513, 514).
 */
public class ToolKit {

	/** Answers kGetNetworkAvailability with "true" or "false". */
	public static void GetNetworkAvailability() {
		boolean available = NetworkUtil.isNetworkAvailable(GameActivity.mActivity);
		// Lua receives the boolean as text.
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetNetworkAvailability,
				String.valueOf(available));
	}

	/** Answers kGetNetworkActivity with the connected network's type: "wifi", "mobile" (the type's name) or "none". */
	public static void GetNetworkActivity() {
		ConnectivityManager cm = (ConnectivityManager) GameActivity.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String type = "none";
		if (info != null && info.isConnected()) {
			int t = info.getType();
			// Other connected types send their type name in lower case, so ETHERNET gives
			// "ethernet". String.valueOf turns a null name into "null".
			type = t == ConnectivityManager.TYPE_WIFI ? "wifi" : t == ConnectivityManager.TYPE_MOBILE ? "mobile"
					: String.valueOf(info.getTypeName()).toLowerCase();
		}
		HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kGetNetworkActivity, type);
	}

	/** Opens the system's wireless settings so the player can connect. */
	public static void setNetworkMethod() {
		// mActivity is an activity, so this start needs no new-task flag.
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		GameActivity.mActivity.startActivity(intent);
	}
}
