package com.lanveria.enginelnbenxiqp.main;

import com.lanveria.engine.device.EngineTestCase;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.LuaRecord;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Launches Game as Android does and plays Lua's calls through the engine stand-in; what reaches Lua is read from
 * LuaRecord.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

	protected ActivityController<Game> controller;
	protected Game game;

	@Before
	public void startGame() {
		// Lua's record, the analytics records and Game's static version fields persist across
		// tests in one process. Clearing them first keeps earlier tests' results out.
		LuaRecord.clear();
		MobclickAgent.RECORDS.clear();
		Game.versionName = "";
		Game.versionCode = 0;
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		settle();
	}

	@After
	public void closeGame() {
		// Settling after close lets the work queued by destroy finish before the next test clears
		// the records.
		controller.close();
		settle();
	}

	/** Lua calls the game: name and argument into Dict, then OnLuaCall() on the Lua thread. */
	protected static void luaCall(String name, String parm) {
		AppActivity.luaCall(name, parm);
		settle();
	}

	/** Runs the main looper until it and the Lua thread are both idle. */
	protected static void settle() {
		EngineTestCase.settle();
	}

	protected static List<String> lua(String prefix) {
		return LuaRecord.find(prefix);
	}

	/** Waits up to 10 s, settling, for a line of Lua's record that starts with prefix; returns those lines. */
	protected static List<String> awaitLua(String prefix) throws InterruptedException {
		// Polls in 10 ms steps. After 10 s it returns the list even if empty, so callers'
		// assertions fail instead of hanging.
		for (long end = System.currentTimeMillis() + 10000; lua(prefix).isEmpty() && System.currentTimeMillis() < end; ) {
			settle();
			Thread.sleep(10);
		}
		return lua(prefix);
	}
}
