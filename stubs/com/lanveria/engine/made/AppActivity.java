package com.lanveria.engine.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the native Lua engine's activity (not part of this project). It keeps the current
 * activity, runs Lua's work on a Lua thread of its own, records each call_lua (see LuaRecord),
 * and lets a run play Lua's part: luaCall writes a call into Dict and hands it to OnLuaCall().
 * The GL view is a plain View that passes keys to onHandleKeyDown, then to Lua.
 */
public class AppActivity extends Activity {

	/** Dict slot holding the name of the call Lua makes (HandlerManager.kcallEvent). */
	public static final String kcallEvent = "LuaEventCall";
	/** Suffix of the Dict key holding that call's argument (HandlerManager.kparmPostfix). */
	public static final String kparmPostfix = "_parm";

	public static AppActivity mActivity;
	public View mGLView;

	private static HandlerThread sLuaThread;
	private static Handler sLuaHandler;

	public static AppActivity getInstance() {
		return mActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
	}

	/** The engine's start: the subclass's hook, then the GL view as content. */
	protected void CreateApp(Bundle savedInstanceState) {
		onBeforeInitGL(savedInstanceState);
		mGLView = new View(this) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return AppActivity.this.onKeyDown(keyCode, event);
			}
		};
		mGLView.setFocusable(true);
		setContentView(mGLView);
	}

	protected void onBeforeInitGL(Bundle savedInstanceState) {
	}

	/** The hook the engine calls as Lua calls Java; the call is in Dict (see luaCall). */
	public void OnLuaCall() {
	}

	protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (onHandleKeyDown(keyCode, event)) {
			return true;
		}
		final int code = keyCode;
		runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				LuaRecord.add("native key " + code);
			}
		});
		return true;
	}

	/** The engine's message box, shown when Lua reports an error. */
	protected void showDialog(String nameString, String message) {
		new AlertDialog.Builder(this).setTitle(nameString).setMessage(message).show();
	}

	public void terminateProcess() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Calls the Lua global function name; the Dict entries written for it go with it. */
	public static void call_lua(String name) {
		LuaRecord.add("call_lua " + name + " " + Dict.takePending());
	}

	public void runOnLuaThread(Runnable runnable) {
		synchronized (AppActivity.class) {
			if (!luaHandler(luaLooper()).post(runnable)) {
				sLuaThread = null;
				luaHandler(luaLooper()).post(runnable);
			}
		}
	}

	private static Handler luaHandler(Looper looper) {
		if (sLuaHandler == null || sLuaHandler.getLooper() != looper) {
			sLuaHandler = new Handler(looper);
		}
		return sLuaHandler;
	}

	/** The Lua thread's looper, started if need be: a test idles it to run Lua's pending work. */
	public static Looper luaLooper() {
		synchronized (AppActivity.class) {
			if (sLuaThread == null || !sLuaThread.isAlive()) {
				sLuaThread = new HandlerThread("lua");
				sLuaThread.start();
			}
			return sLuaThread.getLooper();
		}
	}

	/**
	 * Lua calling the game: on the Lua thread, the call's name goes into Dict under kcallEvent, its
	 * argument under name + kparmPostfix, and the current activity's OnLuaCall() is run.
	 */
	public static void luaCall(final String name, final String parm) {
		mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				Dict.setFromLua(kcallEvent, kcallEvent, name);
				Dict.setFromLua(name, name + kparmPostfix, parm);
				mActivity.OnLuaCall();
			}
		});
	}
}
