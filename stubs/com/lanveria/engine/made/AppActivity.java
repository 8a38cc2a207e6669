package com.lanveria.engine.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the native Lua engine's activity (not part of this project). It keeps the current
 * activity, runs Lua's work on a Lua thread of its own, records each call_lua (see LuaRecord),
 * and lets a run play Lua's part: luaCall writes a call into Dict and hands it to OnLuaCall().
 * engineCall plays the engine calling a Java static method: on the Lua thread, recording what
 * the method returns to Lua. The GL view is a plain View that passes keys to onHandleKeyDown,
 * then to Lua.
 */
public class AppActivity extends Activity {

	/** Dict slot holding the name of the call Lua makes (HandlerManager.kcallEvent). */
	private static final String kcallEvent = "LuaEventCall";
	/** Suffix of the Dict key holding that call's argument (HandlerManager.kparmPostfix). */
	private static final String kparmPostfix = "_parm";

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

	/**
	 * The engine calling cls's static method with args, on the Lua thread: "return Cls.m(args) =
	 * value" (or "call Cls.m(args)" for a void method) is recorded; the task gives the result.
	 */
	public static FutureTask<Object> engineCall(final Class<?> cls, final String method, final Object... args) {
		FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				String list = describe(args);
				String call = cls.getSimpleName() + "." + method + "(" + list.substring(1, list.length() - 1) + ")";
				Method m = findStatic(cls, method, args);
				try {
					Object result = m.invoke(null, args);
					LuaRecord.add(m.getReturnType() == void.class ? "call " + call : "return " + call + " = " + describe(result));
					return result;
				} catch (Exception e) {
					LuaRecord.add("error " + call + ": " + (e.getCause() != null ? e.getCause() : e));
					throw e;
				}
			}
		});
		mActivity.runOnLuaThread(task);
		return task;
	}

	private static Method findStatic(Class<?> cls, String name, Object[] args) throws NoSuchMethodException {
		for (Method m : cls.getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean match = m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && types.length == args.length;
			for (int i = 0; match && i < types.length; i++) {
				Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
				match = args[i] == null ? !types[i].isPrimitive() : type.isInstance(args[i]);
			}
			if (match) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}

	/**
	 * A value as Lua receives it: numbers, strings, lists, short arrays in full (a longer
	 * primitive array as type[length]), a value object's public fields as {name=value, ...}, and
	 * any other object (a handle Lua keeps) by its class name.
	 */
	static String describe(Object value) {
		if (value == null || value instanceof CharSequence || value instanceof Number
				|| value instanceof Boolean || value instanceof Character) {
			return String.valueOf(value);
		}
		StringBuilder b = new StringBuilder("[");
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			if (length > 16 && value.getClass().getComponentType().isPrimitive()) {
				return value.getClass().getComponentType() + "[" + length + "]";
			}
			for (int i = 0; i < length; i++) {
				b.append(i > 0 ? ", " : "").append(describe(Array.get(value, i)));
			}
			return b.append(']').toString();
		}
		if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) {
				b.append(b.length() > 1 ? ", " : "").append(describe(item));
			}
			return b.append(']').toString();
		}
		b = new StringBuilder("{");
		try {
			for (Field f : value.getClass().getDeclaredFields()) {
				int mod = f.getModifiers();
				// Robolectric's instrumentation adds a public "__robo_data__" field to a class
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || f.getName().startsWith("__")) {
					continue;
				}
				if (!f.getType().isPrimitive() && f.getType() != String.class) {
					return value.getClass().getSimpleName();
				}
				b.append(b.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(value));
			}
		} catch (IllegalAccessException e) {
			return value.getClass().getSimpleName();
		}
		return b.append('}').toString();
	}
}
