package com.lanveria.enginelnbenxiqp.main;

import static com.lanveria.engine.device.EngineTestCase.engine;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Lua's calls reach the commands they name; the engine's timers reach Lua. */
public class LuaDispatchTest extends GameTestCase {

	@Test
	public void luaCallReachesItsCommandByNameAndByNumber() {
		luaCall("ShowToast", "{\"msg\":\"hello\",\"long\":1}");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// The number "518" must reach the same command as the name getDeviceId.
		luaCall("518", "");
		assertEquals(1, lua("call_lua event_call {LuaEventCall.LuaEventCall=getDeviceId").size());
	}

	@Test
	public void unknownCallIsDroppedAndTheNextStillArrives() {
		luaCall("noSuchCall", "x");
		luaCall("518", "");
		// The unknown call must produce nothing, so the one line is 518's answer.
		assertEquals(1, lua("call_lua").size());
	}

	@Test
	public void timersInRangeFireWithTheirIdClearedOrOutOfRangeDoNot() throws Exception {
		// 1243 and 1202 are also command codes: as timers they reach Lua alone and run no command,
		// and 1202 set again while pending keeps its first timer
		engine(Game.class, "SetTimeout", 1243, 300L);
		// The second SetTimeout for 1202, at 800 ms, must not replace this 600 ms one.
		engine(Game.class, "SetTimeout", 1202, 600L);
		engine(Game.class, "SetTimeout", 1202, 800L);
		engine(Game.class, "SetTimeout", 1500, 1000L);
		engine(Game.class, "SetTimeout", 1501, 1000L);
		// Clearing 1501 before it fires must keep it from reaching Lua.
		engine(Game.class, "ClearTimeout", 1501);
		// 999 and 2000 fall outside the accepted range and must never fire.
		engine(Game.class, "SetTimeout", 999, 1000L);
		engine(Game.class, "SetTimeout", 2000, 1000L);
		// Idling one second runs every timer due by 1000 ms. Answers come in delay order: 1243 at
		// 300, 1202 at 600, 1500 at 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals("[call_lua event_system_timer {SystemTimer.Id=1243}, call_lua event_system_timer {SystemTimer.Id=1202}, "
				+ "call_lua event_system_timer {SystemTimer.Id=1500}]", lua("call_lua").toString());
	}
}
