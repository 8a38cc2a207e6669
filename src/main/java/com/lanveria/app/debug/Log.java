package com.lanveria.app.debug;

import com.lanveria.enginelnbenxiqp.main.Game;

/**
 * The game's log: hands each line to android.util.Log while Game.DEBUG is on, and drops it
 * otherwise.
 */
public class Log {

	public static void v(String tag, String msg) {
		if (Game.DEBUG) {
			// String.valueOf turns a null message into "null", which android.util.Log would not
			// accept.
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (Game.DEBUG) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (Game.DEBUG) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (Game.DEBUG) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}
}
