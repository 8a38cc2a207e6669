/*
 * Starts from the Game activity that GameTestCase builds and settles before each test, then drives
 * it with ActivityController and direct calls. It checks what lifecycle steps, activity results
 * and permission answers leave behind: registered receivers, phone-state listening, lines in Lua's
 * record, HandlerManager events and started services. The private helpers read Robolectric's
 * shadows. skipSleepCountTo uses reflection on the game's own count thread, so the test can stand
 * in a long sleep without waiting for it in real time.
 */
package com.lanveria.enginelnbenxiqp.main;

import static com.lanveria.engine.device.EngineTestCase.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.device.PermissionsImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The activity's lifecycle, activity results and permission results. */
public class GameLifecycleTest extends GameTestCase {

	@Test
	public void lifecycleSleepsWakesAndHandsOnIntentsFocusAndSignals() throws Exception {
		// On gaining focus, expect one focus event for Lua, signal-strength listening on the
		// telephony shadow and exactly one Wi-Fi receiver.
		controller.windowFocusChanged(true);
		settle();
		assertEquals(1, lua("call_lua event_call {LuaEventCall.LuaEventCall=onWindowFocusChanged").size());
		TelephonyManager telephony = game.getSystemService(TelephonyManager.class);
		assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadowOf(telephony).getEventFlags());
		assertEquals(1, wifiReceivers());

		// Pausing must undo both registrations. Both counts come from Robolectric's shadows, not
		// from fields of Game.
		controller.pause();
		assertEquals(0, wifiReceivers());
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
		// Sets the count field of this game's thread to 300 instead of waiting 300 real seconds.
		// awaitLua then polls for up to 10 s for the socket-dead call.
		skipSleepCountTo(300);
		assertEquals(1, awaitLua("call_lua java2lua_socketDead").size());

		List<Object> newIntents = new ArrayList<Object>();
		// The listener is added before newIntent and removed after settle, so it sees only this
		// intent. newIntents.get(0) throws if nothing arrived.
		HandlerManager.EventFunc listener = newIntents::add;
		HandlerManager.getHandlerManager().addEventListener("onNewIntent", listener);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("dfqp://open?boyaadfqpcode=7f3"));
		// The intent is delivered while paused and then the activity resumes; the wake-up call
		// checked below is expected from this step.
		controller.newIntent(view).resume();
		settle();
		HandlerManager.getHandlerManager().removeEventListener("onNewIntent", listener);
		assertEquals(1, lua("call_lua java2lua_socketWakeUp").size());
		assertEquals(view, newIntents.get(0));
		// The URI's single query parameter is expected back as a one-entry JSON object.
		assertEquals("{\"boyaadfqpcode\":\"7f3\"}", Game.getCallAppParam());

		// Shows a loading scene so destroy has a dialog to close. scene keeps the reference
		// because the static field is expected to be null afterwards.
		luaCall("ShowLoadingScene", "signing in");
		Dialog scene = Game.mBackgroundDialog;
		controller.pause().stop().destroy();
		// Every dialog Robolectric recorded as shown during the test must be closed after destroy,
		// not only the loading scene.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog + " left open", dialog.isShowing());
		}
		assertTrue(scene != null && Game.mBackgroundDialog == null);
	}

	@Test
	public void activityResultsReachDeviceOrHandler1225() throws Exception {
		// Calls Device.openGallery through the engine helper with these arguments in order; all
		// the test needs is an activity started for result.
		engine(Device.class, "openGallery", 40, 40, 1, 80, game.getCacheDir().getPath(), false, "Pick");
		ShadowActivity.IntentForResult gallery = shadowOf(game).getNextStartedActivityForResult();
		// A cancelled gallery result with null data must still reach the device side, which shows
		// up in Lua's record as nativeEvent(0, ).
		shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		List<Object> unknown = new ArrayList<Object>();
		HandlerManager.EventFunc listener = unknown::add;
		HandlerManager.getHandlerManager().addEventListener(1225, listener);
		game.onActivityResult(77, Activity.RESULT_OK, null);
		// The listener is removed before settle, so the event must be delivered inside
		// onActivityResult itself; code 77 is expected in the "onRequestCode" extra.
		HandlerManager.getHandlerManager().removeEventListener(1225, listener);
		settle();
		assertEquals(1, lua("native GalleryImpl.nativeEvent(0, )").size());
		assertEquals(1, unknown.size());
		assertEquals(77, ((Intent) unknown.get(0)).getIntExtra("onRequestCode", 0));
	}

	@Test
	public void permissionResultsReachDeviceAndGodSDK() throws Exception {
		// Drains the services started during setup, so the next call returns only those started by
		// the permission answer.
		startedServices();
		// the push plug-in's request (123) answered: it registers with the push service
		answer(123, new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, 0);
		assertTrue(startedServices().contains("LanveriaPushService"));
		// Calls PermissionsImpl.request with 1 and 5. The request the activity recorded is then
		// answered with one grant (0 is PERMISSION_GRANTED), and Lua must see nativeEvent(5,
		// true).
		engine(PermissionsImpl.class, "request", 1, 5);
		ShadowActivity.PermissionsRequest camera = shadowOf(game).getLastRequestedPermission();
		answer(camera.requestCode, camera.requestedPermissions, 0);
		settle();
		assertEquals(1, lua("native PermissionsImpl.nativeEvent(5, true)").size());
	}

	/** The user's answer, handed back by the framework as Android does. */
	private void answer(int requestCode, String[] permissions, int... results) {
		// Puts the names and results in the extras the framework uses. Dispatching under the
		// "@android:requestPermissions:" prefix makes Activity route it to
		// onRequestPermissionsResult rather than onActivityResult. Pass one result per permission,
		// as the call with 123 does with two zeros.
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
	}

	/**
	 * getNextStartedService removes each intent it returns, so a second call lists only services
	 * started since the first. Each class name is followed by a space, and the result is "" when
	 * none were started.
	 */
	private static String startedServices() {
		String names = "";
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			names += i.getComponent().getClassName() + " ";
		}
		return names;
	}

	/**
	 * Each registration of the Wi-Fi receiver class is counted separately, so registering it twice
	 * would give 2.
	 */
	private int wifiReceivers() {
		int count = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			count += w.broadcastReceiver instanceof WifiStrengthBroadcastReceiver ? 1 : 0;
		}
		return count;
	}

	/** Plays the seconds asleep: this game's count thread is set as if that many seconds had passed. */
	private void skipSleepCountTo(int seconds) throws Exception {
		// Looks for any thread whose class is nested in Game and whose enclosing instance (the
		// synthetic this$0) is this test's game, so threads of other Game instances are left
		// alone. getDeclaredField throws NoSuchFieldException for a Game thread class that lacks
		// either field.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == Game.class) {
				Field outer = thread.getClass().getDeclaredField("this$0");
				Field count = thread.getClass().getDeclaredField("count");
				outer.setAccessible(true);
				count.setAccessible(true);
				if (outer.get(thread) == game) {
					count.setInt(thread, seconds);
				}
			}
		}
	}
}
