package com.lanveria.util;

import android.media.AudioManager;
import android.media.SoundPool;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

import org.json.JSONArray;

import java.io.File;

/**
 * Preloads sounds off the Lua thread (1010). The argument is a JSON array of sound file paths;
 * each is decoded into a SoundPool that keeps it loaded. Lua then gets kPreloadSound with
 * "success", or the failure when a file is missing or cannot be loaded.
 */
public class ThreadUtil {

	private static final String TAG = "ThreadUtil";
	private static SoundPool sSoundPool;

	public void doPreloadSound(final String sounds) {
		// Loading decodes files, so it runs on its own thread. The answer goes back on the Lua
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean loaded = preload(sounds);
				GameActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent(HandlerManager.kPreloadSound,
								loaded ? "success" : null);
					}
				});
			}
		}).start();
	}

	/**
	 * synchronized, so overlapping calls create and fill sSoundPool one at a time.
	 */
	private static synchronized boolean preload(String sounds) {
		try {
			JSONArray paths = new JSONArray(sounds);
			if (sSoundPool == null) {
				// Up to 8 streams play at once. The pool lives for the process, so loaded sounds
				// stay loaded.
				sSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			}
			boolean loaded = true;
			for (int i = 0; i < paths.length(); i++) {
				String path = paths.getString(i);
				// load returns 0 on failure. One failure marks the whole batch failed, but the
				// remaining paths still load.
				if (!new File(path).isFile() || sSoundPool.load(path, 1) == 0) {
					Log.e(TAG, "preload failed: " + path);
					loaded = false;
				}
			}
			return loaded;
		} catch (Exception e) {
			Log.e(TAG, "doPreloadSound: " + e);
			return false;
		}
	}
}
