package com.lanveria.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a map of names to values into the JSON object text that Lua reads. The map's own order
 * is kept, so a TreeMap gives sorted keys.
 */
public class JsonUtil {

	private Map<String, ?> mMap;

	public JsonUtil(Map<String, ?> map) {
		mMap = map;
	}

	@Override
	public String toString() {
		// Built anew on each call, so later changes to the map show up.
		return new JSONObject(mMap).toString();
	}
}
