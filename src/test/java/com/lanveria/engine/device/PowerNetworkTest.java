/*
 * Checks the battery and network queries and their event switches as Lua sees them. Battery state
 * comes from sticky and ordinary ACTION_BATTERY_CHANGED broadcasts built by battery(level).
 * Network state comes from the shadow connectivity, telephony and Wi-Fi managers, and connectivity
 * changes come from CONNECTIVITY_ACTION broadcasts. Query answers are read back under the "return"
 * prefix of the trace and events under "native", each in the order they happened.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Battery and power, network state and connectivity events. */
public class PowerNetworkTest extends EngineTestCase {

	/**
	 * Every broadcast uses scale 200, full status and USB plug, so level 150 reads as 150 / 200 =
	 * 0.75 and level 100 as 0.5; only the level varies between calls.
	 */
	private static Intent battery(int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
	}

	/**
	 * Sends through the activity and settles so registered receivers have run before the next
	 * step.
	 */
	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		settle();
	}

	@Test
	public void batteryStateAndPowerEventsReachLua() throws Exception {
		// The level, charging and plug queries read this sticky broadcast, since they run before
		// any event is enabled.
		activity.sendStickyBroadcast(battery(150));
		engine(PowerInfoImpl.class, "getBatteryLevel");
		engine(PowerInfoImpl.class, "isCharging");
		engine(PowerInfoImpl.class, "isPlug");
		engine(PowerInfoImpl.class, "enableBatteryChangedEvent", true);
		engine(PowerInfoImpl.class, "enableLowPowerEvent", true);
		engine(PowerInfoImpl.class, "enablePowerConnectionEvent", true);
		// Repeating level 150 after enabling adds no battery event to the expected trace; only the
		// change to level 100 is reported, as 0.5.
		broadcast(battery(150));
		broadcast(battery(100));
		// Low battery and power disconnection each become a nativePowerEvent, carrying 1, true and
		// 0, false in the expected trace.
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		engine(PowerInfoImpl.class, "enableBatteryChangedEvent", false);
		engine(PowerInfoImpl.class, "enableLowPowerEvent", false);
		engine(PowerInfoImpl.class, "enablePowerConnectionEvent", false);
		// With every event switched off, this connection broadcast must reach Lua as nothing.
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(Arrays.asList("return PowerInfoImpl.getBatteryLevel() = 0.75", "return PowerInfoImpl.isCharging() = true",
				"return PowerInfoImpl.isPlug() = true"), lua("return"));
		assertEquals(Arrays.asList("native PowerInfoImpl.nativeBatteryChangedEvent(0.5)", "native PowerInfoImpl.nativePowerEvent(1, true)",
				"native PowerInfoImpl.nativePowerEvent(0, false)"), lua("native"));
	}

	@Test
	public void networkStateAndConnectivityEventsReachLua() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name feeds getMNO, and the LTE type reaches Lua as subtype 12 and name 4G,
		// as the expected trace shows.
		shadowOf(telephony).setNetworkOperatorName("Lanveria Mobile");
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("lobby");
		// The SSID is read through the application context's Wi-Fi manager and comes back in
		// quotes.
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		// Each query runs once against the active mobile network; getNetworkType answers 0, the
		// value of TYPE_MOBILE.
		for (String query : new String[] {"getNetworkType", "getNetworkSubType", "getNetworkTypeName", "getMNO", "getSSID",
				"isNetworkConnected"}) {
			engine(NetworkInfoImpl.class, query);
		}
		// With no active network, isNetworkConnected must answer false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		engine(NetworkInfoImpl.class, "isNetworkConnected");
		engine(NetworkInfoImpl.class, "enableConnectivityNetworkEvent", true);
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A Wi-Fi connection reaches Lua as nativeEvent(true, 1), and the following
		// no-connectivity broadcast as nativeEvent(false, 3).
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiInfo));
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		engine(NetworkInfoImpl.class, "enableConnectivityNetworkEvent", false);
		assertEquals(Arrays.asList("return NetworkInfoImpl.getNetworkType() = 0", "return NetworkInfoImpl.getNetworkSubType() = 12",
				"return NetworkInfoImpl.getNetworkTypeName() = 4G", "return NetworkInfoImpl.getMNO() = Lanveria Mobile",
				"return NetworkInfoImpl.getSSID() = \"lobby\"", "return NetworkInfoImpl.isNetworkConnected() = true",
				"return NetworkInfoImpl.isNetworkConnected() = false"), lua("return"));
		assertEquals(Arrays.asList("native NetworkInfoImpl.nativeEvent(true, 1)", "native NetworkInfoImpl.nativeEvent(false, 3)"),
				lua("native"));
	}
}
