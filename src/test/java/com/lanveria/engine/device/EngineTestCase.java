package com.lanveria.engine.device;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.LuaRecord;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts the engine stand-in's activity, hands it to Device.init as the engine does, and plays
 * the engine's calls on the Lua thread; what reaches Lua is read from LuaRecord.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {

	protected AppActivity activity;

	/** The plug-in's classes that keep state in statics: each test starts them afresh, as a new process would. */
	private static final Class<?>[] STATEFUL = {Device.class, CameraImpl.class, GalleryImpl.class, DialogImpl.class,
			SensorImpl.class, ShakeImpl.class, StepCounterListener.class, PowerInfoImpl.class, NetworkInfoImpl.class,
			GeoLocationImpl.class, PermissionsImpl.class, ClipboardImpl.class, MemoryInfoImpl.class, PopupLogger.class,
			WebViewImpl.class, RawAudioRecorder.class};

	@Before
	public void startEngine() {
		// Re-runs each static initializer before the activity starts, so init below and the test
		// see no state left by earlier tests.
		for (Class<?> stateful : STATEFUL) {
			// Robolectric's instrumentation keeps each class's static initializer under this name
			ReflectionHelpers.callStaticMethod(stateful, "__staticInitializer__");
		}
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Activity results count from 100 and permission requests from 200. The tests' expected
		// request codes are derived from these.
		Device.getInstance().init(activity, 100, 200);
		// Drops what starting the activity recorded, so lua() sees only this test's calls.
		LuaRecord.clear();
	}

	/** Runs the main looper until it and the Lua thread are both idle. */
	public static void settle() {
		// Capped at 10 seconds, so a thread that never idles cannot hang the run; the caller's
		// assertions fail instead.
		long end = System.currentTimeMillis() + 10000;
		boolean luaIdle;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			luaIdle = luaFlushed();
		} while ((!luaIdle || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
	}

	/** True when the Lua thread, as it gets to this check, has nothing more queued. */
	private static boolean luaFlushed() {
		final boolean[] idle = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(AppActivity.luaLooper()).post(new Runnable() {
			@Override
			public void run() {
				idle[0] = Looper.myQueue().isIdle();
				done.countDown();
			}
		});
		try {
			// A Lua thread busy for over 20 ms counts as not idle, and settle tries again.
			return done.await(20, TimeUnit.MILLISECONDS) && idle[0];
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** The engine calling cls.method(args); returns what the method gave Lua. */
	public static Object engine(Class<?> cls, String method, Object... args) throws Exception {
		FutureTask<Object> task = AppActivity.engineCall(cls, method, args);
		settle();
		// Settles first so results posted through the main looper are delivered. get throws a
		// TimeoutException after 10 s, and wraps anything the method threw in an
		// ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Writes a blank w x h PNG picture to file. */
	public static File png(File file, int w, int h) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	protected static List<String> lua(String prefix) {
		return LuaRecord.find(prefix);
	}
}
