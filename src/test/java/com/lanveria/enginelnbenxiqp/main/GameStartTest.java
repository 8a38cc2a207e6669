/*
 * Checks what Game's start leaves in place and both ways the start splash closes, using the
 * activity GameTestCase set up and settled before each test. SPLASH_FINISH is the prefix of the
 * Lua line that each closing path must produce exactly once. shown() finds dialogs by class among
 * those Robolectric recorded as shown.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engine.device.Device;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The start, and the splash that Lua's "loaded" or the 120 s fallback closes. */
public class GameStartTest extends GameTestCase {

	private static final String SPLASH_FINISH = "call_lua event_call {LuaEventCall.LuaEventCall=splashScreenFinish";

	@Test
	public void startReadiesVersionSdksDeviceAndAddsTheShortcutOnce() {
		// Setup resets the version name to "", so "1.0" here must come from Game's own start.
		assertEquals("1.0", Game.versionName);
		assertTrue(MobclickAgent.RECORDS.contains("setCatchUncaughtExceptions true"));
		assertFalse(GodSDK.getInstance().getPluginsByType(PluginType.PUSH).isEmpty());
		assertEquals(game, Device.getActivity());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// A second activity is set up so the broadcast count covers two starts: the shortcut must
		// be sent once in total, not once per start.
		Robolectric.buildActivity(Game.class).setup();
		settle();
		int shortcuts = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			shortcuts += "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()) ? 1 : 0;
		}
		assertEquals(1, shortcuts);
	}

	@Test
	public void luaLoadedClosesTheSplashShownWithTheLoadingDialog() {
		AppStartDialog splash = (AppStartDialog) shown(AppStartDialog.class);
		ImageView picture = splash.findViewById(R.id.imageviewpicture);
		assertEquals(R.drawable.start_screen_pricture, shadowOf(picture.getBackground()).getCreatedFromResId());
		Dialog loading = shown(LoadingDialog.class);
		// Lua's call named "3" must close both the splash and the loading dialog and give exactly
		// one finish event.
		luaCall("3", "");
		assertFalse(splash.isShowing() || loading.isShowing());
		assertEquals(1, lua(SPLASH_FINISH).size());
	}

	@Test
	public void splashClosesAfter120sWithoutLua() {
		Dialog splash = shown(AppStartDialog.class);
		// Advances the looper 119 s and then 1 s, so the splash is seen open just before the 120 s
		// mark and closed exactly at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertFalse(splash.isShowing());
		assertEquals(1, lua(SPLASH_FINISH).size());
	}

	@Test
	public void recreatedActivitySkipsTheSplash() {
		// Closes the first splash first, so the shown-dialog count is stable. recreate must then
		// add no dialog at all.
		luaCall("3", "");
		int before = ShadowDialog.getShownDialogs().size();
		controller.recreate();
		settle();
		assertEquals(before, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Returns the first recorded dialog of the given type that is still showing. Otherwise it
	 * throws an AssertionError that lists every recorded dialog, so a failure names what was
	 * shown.
	 */
	private static Dialog shown(Class<?> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog d : dialogs) {
			if (type.isInstance(d) && d.isShowing()) {
				return d;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in " + dialogs);
	}
}
