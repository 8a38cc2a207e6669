package com.lanveria.engine.made;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native Lua engine's GhostLib (not part of this project): Lua function ids that
 * Java retains, releases and calls with an argument. A call on an id that is not retained does not
 * reach Lua; each call is recorded.
 */
public final class GhostLib {

	private static final Map<Integer, Integer> sRetained = new HashMap<Integer, Integer>();

	private GhostLib() {
	}

	public static synchronized void retainLuaId(int id) {
		Integer count = sRetained.get(id);
		sRetained.put(id, count == null ? 1 : count + 1);
	}

	public static synchronized void releaseLuaId(int id) {
		Integer count = sRetained.get(id);
		if (count == null || count <= 1) {
			sRetained.remove(id);
		} else {
			sRetained.put(id, count - 1);
		}
	}

	public static synchronized void callLuaIdWithArgs(int id, String args) {
		if (sRetained.containsKey(id)) {
			LuaRecord.add("GhostLib " + id + "(" + args + ")");
		} else {
			LuaRecord.add("GhostLib " + id + " not retained, dropped (" + args + ")");
		}
	}
}
