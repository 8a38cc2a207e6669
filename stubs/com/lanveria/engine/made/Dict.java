package com.lanveria.engine.made;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native Lua engine's Dict (not part of this project): an in-memory table of
 * (table, key) -> string or int shared by Java and Lua. Entries Java writes are kept aside until
 * the next call_lua, which records them as what that call reads.
 */
public final class Dict {

	private static final Map<String, Object> sValues = new HashMap<String, Object>();
	private static final Map<String, Object> sPending = new TreeMap<String, Object>();

	private Dict() {
	}

	private static String slot(String table, String key) {
		return table + "." + key;
	}

	public static synchronized void setString(String table, String key, String value) {
		sValues.put(slot(table, key), value);
		sPending.put(slot(table, key), value);
	}

	public static synchronized void setInt(String table, String key, int value) {
		sValues.put(slot(table, key), value);
		sPending.put(slot(table, key), value);
	}

	/** The entry as a string, or null when Lua and Java never set it. */
	public static synchronized String getString(String table, String key) {
		Object value = sValues.get(slot(table, key));
		return value == null ? null : String.valueOf(value);
	}

	/** Lua's own write: seen by Java's reads, not recorded as sent to Lua. */
	static synchronized void setFromLua(String table, String key, String value) {
		sValues.put(slot(table, key), value);
	}

	/** The entries written since the last call, as "table.key=value" pairs; starts the next batch. */
	static synchronized String takePending() {
		String entries = sPending.toString();
		sPending.clear();
		return entries;
	}

	static synchronized void clear() {
		sValues.clear();
		sPending.clear();
	}
}
