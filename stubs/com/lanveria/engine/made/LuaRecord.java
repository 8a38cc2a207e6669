package com.lanveria.engine.made;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native Lua engine (not part of this project): the record of what reaches Lua.
 * Each call_lua (with the Dict entries written for it), each GhostLib call and each native event
 * is added here as one line and printed, so a run shows what the game's Lua would receive.
 */
public final class LuaRecord {

	private static final List<String> sLines = new ArrayList<String>();

	private LuaRecord() {
	}

	public static synchronized void add(String line) {
		sLines.add(line);
		System.out.println("[lua] " + line);
	}

	/** Every line recorded since the last clear, oldest first. */
	public static synchronized List<String> lines() {
		return new ArrayList<String>(sLines);
	}

	/** The lines that start with prefix, e.g. "native CameraImpl" or "call_lua event_call". */
	public static synchronized List<String> find(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String line : sLines) {
			if (line.startsWith(prefix)) {
				found.add(line);
			}
		}
		return found;
	}

	public static synchronized void clear() {
		sLines.clear();
		Dict.clear();
	}
}
