/*
 * Checks that the Lua commands for the window, toasts, dialogs and analytics reach the activity.
 * Dialog timeouts are tested by advancing the main looper clock with `idle`. The orientation
 * fields on `Game` are static, so they are reset after each test. Analytics calls are checked
 * against the ordered `MobclickAgent.RECORDS` list.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.common.LanveriaProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The window, messages and dialogs, analytics. */
public class WindowMessageCommandsTest extends GameTestCase {

	private static void idle(long ms) {
		// Advances the main looper clock by ms, running every post that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@After
	public void restoreOrientation() {
		// These static fields outlive the activity, so they are put back to keep later tests from
		// inheriting an orientation.
		Game.isLandscapeState = true;
		Game.setIsSetScreenOrientation(false);
	}

	@Test
	public void brightnessAndOrientationOnceReachTheWindow() {
		Game.setIsSetScreenOrientation(false);
		// Only the 0.3 value takes effect. The 0.05 value and the malformed JSON both leave the
		// brightness at 0.3.
		luaCall("1202", "{\"brightness\":0.3}");
		luaCall("1202", "{\"brightness\":0.05}");
		luaCall("1202", "{brightness");
		assertEquals(0.3f, game.getWindow().getAttributes().screenBrightness, 1e-6f);
		// Only the first change reaches the window, so the later landscape request leaves the
		// activity in portrait.
		luaCall("changeScreenOrientation", "{\"isLandscapeState\":false}");
		luaCall("changeScreenOrientation", "{\"isLandscapeState\":true}");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
	}

	@Test
	public void messagesShowAndClose() {
		// "long" set to 1 gives a long toast, and 2 gives a short one.
		luaCall("ShowToast", "{\"msg\":\"saved\",\"long\":1}");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		luaCall("ShowToast", "{\"msg\":\"short\",\"long\":2}");
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		// The dialog is still showing at 2900 ms and is gone at 3000 ms, the displayTime.
		luaCall("ShowLoadingDialog", "{\"msg\":\"wait\",\"displayTime\":3000}");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("wait", ((TextView) loading.findViewById(R.id.text)).getText().toString());
		idle(2900);
		assertTrue(loading.isShowing());
		idle(100);
		assertFalse(loading.isShowing());
		// Without displayTime the dialog stays up until `HideLoadingDialog` closes it.
		luaCall("ShowLoadingDialog", "{\"msg\":\"again\"}");
		luaCall("HideLoadingDialog", "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		luaCall("1221", "{\"tips\":\"downloading\"}");
		LanveriaProgressDialog progress = (LanveriaProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("downloading", shadowOf(progress).getMessage().toString());
		luaCall("1222", "");
		assertFalse(progress.isShowing());

		// This command takes plain text rather than JSON. The scene closes on its own at 10000 ms
		// (9900 + 100).
		luaCall("ShowLoadingScene", "logging in");
		Dialog scene = ShadowDialog.getLatestDialog();
		assertEquals("logging in", ((TextView) scene.findViewById(R.id.text)).getText().toString());
		idle(9900);
		assertTrue(scene.isShowing());
		idle(100);
		assertFalse(scene.isShowing());
		luaCall("ShowLoadingScene", "logging in");
		// Hiding is not immediate: the scene still shows, and is gone within 1000 ms.
		luaCall("HideLoadingScene", "");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		luaCall("ShowLoadingScene", "loading");
		// Command "517" closes the scene at once.
		luaCall("517", "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void analyticsReachUmeng() {
		// The list is static and shared across tests, so it is emptied first to make the exact
		// comparison below valid.
		MobclickAgent.RECORDS.clear();
		luaCall("1211", "{\"eventId\":\"buy\",\"item\":\"gold\"}");
		luaCall("1217", "lua: table expected");
		// Pausing and resuming the activity adds the `onPause` and `onResume` entries, named after
		// `Game`.
		controller.pause().resume();
		assertEquals(Arrays.asList("onEvent buy {item=gold}", "reportError lua: table expected", "onPause Game",
				"onResume Game"), MobclickAgent.RECORDS);
	}
}
