/*
 * Checks Device and its helpers through engine calls on the activity that EngineTestCase set up
 * with Device.init(activity, 100, 200). The first test follows request codes through
 * onActivityResult and onRequestPermissionsResult, and shows dialogs around onPause and onResume.
 * The second fakes telephony, memory, storage, a step counter and the Bluetooth name, then
 * compares each getter's recorded answer. The third checks vibration, window flags, brightness, a
 * beep and the dialer, SMS and browser intents. The last checks a toast's text, gravity and
 * length.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanveria.engine.made.LuaRecord;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Lifecycle wiring, device information, device actions, toast. */
public class DeviceTest extends EngineTestCase {

	@Test
	public void lifecycleRoutesResultsByTheIdsInitGave() throws Exception {
		// init(activity, 100, 200): camera 100-101, gallery 102-103, permissions 200-206
		engine(Device.class, "openGallery", 64, 64, 0, 90, activity.getCacheDir().getPath(), false, "Pick");
		// The gallery gets 102, the first id of its pair.
		assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// No camera was opened here and Device answers false for 101. The gallery's 102 is handled
		// even though its result is a cancel.
		assertFalse(Device.getInstance().onActivityResult(101, Activity.RESULT_OK, null));
		assertTrue(Device.getInstance().onActivityResult(102, Activity.RESULT_CANCELED, null));
		engine(PermissionsImpl.class, "request", 3, 9);
		// The permission request went out as 202, inside the range init gave. Below, 203 is not
		// handled and 202 is.
		assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(Device.getInstance().onRequestPermissionsResult(203, new String[0], new int[0]));
		assertTrue(Device.getInstance().onRequestPermissionsResult(202, new String[0], new int[0]));
		settle();
		// A cancelled gallery pick reports 0 with an empty path. The empty permission answer
		// reports the 9 that was passed to request, with false.
		assertEquals("native GalleryImpl.nativeEvent(0, )", lua("native").get(0));
		assertEquals("native PermissionsImpl.nativeEvent(9, false)", lua("native").get(1));

		// paused: open dialogs go without an answer and new ones are dropped until onResume
		engine(DialogImpl.class, "show", 1, "t", "m", "ok", "");
		Device.getInstance().onPause();
		engine(DialogImpl.class, "show", 2, "t", "m", "ok", "");
		// Dialog 1 was closed by onPause, and dialog 2, asked for while paused, is not showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Device.getInstance().onResume();
		engine(DialogImpl.class, "show", 3, "t", "m", "ok", "");
		// After onResume, a new dialog shows again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		DialogImpl.close(3);
	}

	@Test
	public void deviceInformationReachesLua() throws Exception {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 300L << 20;
		memory.totalMem = 2L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Registers 1000 total, 400 free and 250 available blocks for the data directory. The
		// answers below are these counts times the 4096-byte block size: 1,024,000 bytes available
		// and 4,096,000 bytes in all. The 400 free blocks appear in no answer.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		BluetoothAdapter.getDefaultAdapter().setName("Lobby phone");
		// a phone answers the adapter's name only to an app that asks for BLUETOOTH in its manifest
		assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.BLUETOOTH));
		for (String getter : new String[] {"getCurrentCountry", "getCurrentLanguage", "getDeviceName", "getPackageName",
				"getPhoneNumber", "getMemoryAvailable", "getMemoryMax", "getVersionCode", "getVersionName",
				"hasStepCounter", "isTablet", "getTimeZone"}) {
			engine(Device.class, getter);
		}
		engine(Device.class, "getStorageAvailable", 1);
		engine(Device.class, "getStorageMax", 1);
		engine(Device.class, "getStorageMax", 3);
		// Country, language and time zone come from the test JVM's defaults, and getStorageMax(3)
		// gives 0.
		assertEquals(Arrays.asList(
				"return Device.getCurrentCountry() = US",
				"return Device.getCurrentLanguage() = en-US",
				"return Device.getDeviceName() = Lobby phone",
				"return Device.getPackageName() = com.lanveria.enginelnbenxiqp.main",
				"return Device.getPhoneNumber() = 5550100",
				"return Device.getMemoryAvailable() = " + (300L << 20),
				"return Device.getMemoryMax() = " + (2L << 30),
				"return Device.getVersionCode() = 1",
				"return Device.getVersionName() = 1.0",
				"return Device.hasStepCounter() = true",
				"return Device.isTablet() = false",
				"return Device.getTimeZone() = " + TimeZone.getDefault().getID(),
				"return Device.getStorageAvailable(1) = " + 250L * 4096,
				"return Device.getStorageMax(1) = " + 1000L * 4096,
				"return Device.getStorageMax(3) = 0"), lua(""));
		// Inches, UUID and user agent vary from run to run, so the record is cleared and these
		// three are checked by range instead of by text.
		LuaRecord.clear();
		double inches = (Double) engine(Device.class, "getInches");
		String uuid = (String) engine(Device.class, "getUUID");
		String agent = (String) engine(Device.class, "getUserAgent");
		// 36 is the length of a UUID in its hyphenated string form.
		assertTrue(inches > 1 && uuid.length() == 36 && agent.length() > 0);
	}

	@Test
	public void deviceActionsReachTheDevice() throws Exception {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		engine(Device.class, "Vibrate", 250);
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		// Zero milliseconds cancels the vibration instead of starting one.
		engine(Device.class, "Vibrate", 0);
		assertTrue(shadowOf(vibrator).isCancelled());
		engine(Device.class, "keepScreenOn", true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		engine(Device.class, "setBrightness", 0.25f);
		assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0);
		// ShadowMediaPlayer needs media info for a data source before that source can be prepared,
		// so the default notification sound gets a 500 ms entry for Beep.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		engine(Device.class, "Beep");
		engine(Device.class, "openDialer", "5550100");
		engine(Device.class, "openSms", "5550100", "hi");
		engine(Device.class, "openUrl", "example.com");
		ShadowActivity shadow = shadowOf(activity);
		assertEquals("http://example.com", shadow.getNextStartedActivity().getDataString());
		Intent sms = shadow.getNextStartedActivity();
		// The SMS goes to an smsto: URI with the text in the sms_body extra.
		assertEquals("smsto:5550100 hi", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
		assertEquals("tel:5550100", shadow.getNextStartedActivity().getDataString());
		assertTrue(lua("error").isEmpty());
	}

	@Test
	public void toastShowsAtThePositionForTheDuration() throws Exception {
		engine(Device.class, "showToast", "saved", 3500, 1);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// Position argument 1 gives CENTER, and 3500 ms gives LENGTH_LONG.
		assertEquals(Gravity.CENTER, toast.getGravity());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
	}
}
