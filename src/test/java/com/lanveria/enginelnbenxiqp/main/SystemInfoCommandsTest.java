/*
 * Checks that the system-info Lua commands answer with what the Android services report, after
 * Robolectric shadows set that data up. Each test issues commands through `luaCall`, then reads
 * the answers from `LuaRecord`, where every answer shows up as `<name>_result=<value>`. Some
 * commands open activities or start the vibrator, and those effects are read from the shadows
 * instead. The contacts command answers later, so its test first waits for the Lua event before
 * checking.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanveria.engine.device.ContactsProvider;
import com.lanveria.engine.made.LuaRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Pattern;

/** Network, identity, battery/memory/signal, vibrate, contacts. */
public class SystemInfoCommandsTest extends GameTestCase {

	/** What Lua received under name, or fails. */
	static void assertAnswer(String name, String value) {
		// All recorded lines are joined into one string, which also serves as the failure message,
		// so a failing test shows everything Lua got.
		String all = LuaRecord.lines().toString();
		// The value must be followed by ',' or '}'. That stops a value from matching the start of
		// a longer one: "4" would otherwise match inside "45".
		assertTrue(all, Pattern.compile(Pattern.quote(name + "_result=" + value) + "[,}]").matcher(all).find());
	}

	@Test
	public void networkIsAnsweredAndSettingsOpen() {
		luaCall("GetNetworkAvailability", "");
		luaCall("GetNetworkActivity", "");
		assertAnswer("GetNetworkAvailability", "true");
		assertAnswer("GetNetworkActivity", "mobile");
		// Earlier starts are dropped so that the next started activity is the one `setNetwork`
		// opened.
		shadowOf(game).clearNextStartedActivities();
		luaCall("setNetwork", "");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
		luaCall("openNetSettings", "");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void identityIsAnswered() throws Exception {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The four numeric commands are answered under the names asserted below.
		luaCall("518", "");
		luaCall("519", "");
		luaCall("521", "");
		luaCall("522", "");
		assertAnswer("getDeviceId", "356938035643809");
		// MD5 of the device id and Robolectric's Wi-Fi MAC, "35693803564380902:00:00:00:00:00"
		String machineId = "7cfff869db01125660ac6d9bdc521485";
		assertAnswer("getMachineId", machineId);
		assertAnswer("sendSmsByGetNewPW", machineId);
		assertTrue(LuaRecord.lines().toString().contains("getPhoneInfo_result={\"brand\":"));
	}

	@Test
	public void batteryMemoryAndWifiSignalAreAnswered() {
		// A level of 90 on a scale of 200 is answered as 45, i.e. 90 * 100 / 200.
		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 200));
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 2048 << 20 bytes is 2048 MiB, and `getMemory` answers in those units, giving "2048". The
		// free memory works the same way and comes out as "512".
		info.totalMem = 2048L << 20;
		info.availMem = 512L << 20;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// With Wi-Fi on, an RSSI of -50 is answered as signal level 4.
		game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
		// Lets the sticky battery broadcast and the RSSI broadcast be handled before the commands
		// read their state.
		settle();
		luaCall("GetBatteryLevel", "");
		luaCall("getMemory", "");
		luaCall("getSignalStrength", "");
		assertAnswer("GetBatteryLevel", "45");
		assertAnswer("getMemory", "2048");
		assertAnswer("getAvailMemory", "512");
		assertAnswer("getSignalStrength", "{\"signalStrength\":4}");
	}

	@Test
	public void withWifiOffTheSimSignalIsAnswered() {
		((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// `getLevel` is overridden to fix the cellular level at 2, which is then answered as is.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength() {
			@Override
			public int getLevel() {
				return 2;
			}
		});
		luaCall("getSignalStrength", "");
		assertAnswer("getSignalStrength", "{\"signalStrength\":2}");
	}

	@Test
	public void vibratesOnce() {
		luaCall("showVibrate", "");
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern means no delay, then one 500 ms buzz. A repeat index of -1 means the pattern
		// is not repeated.
		assertArrayEquals(new long[] {0, 500}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void contactsAreAnsweredUnderLuasName() throws Exception {
		// The provider is registered under the contacts authority, so the command's queries reach
		// its rows.
		ContactsProvider phones = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// one mobile number with the +86 prefix, one number too short to keep
		phones.add("1", "Ann", 0, 2, "+8613800000000");
		phones.add("2", "Bob", 0, 2, "10086");
		// The second argument is the Lua callback name the answer is filed under. The answer
		// arrives as an event, hence the wait that follows.
		luaCall("1227", "onContacts");
		awaitLua("call_lua event_call");
		// `contract_list` holds a JSON string, not an array, which is why its quotes are escaped.
		// Ann's number has lost its +86 prefix, and Bob is left out.
		assertAnswer("onContacts", "{\"contract_list\":\"[{\\\"phone_number\\\":\\\"13800000000\\\",\\\"name\\\":\\\"Ann\\\"}]\"}");
	}
}
