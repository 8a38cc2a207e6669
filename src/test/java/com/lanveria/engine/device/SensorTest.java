/*
 * Feeds synthetic sensor and location readings through Robolectric's shadow managers and checks
 * what the engine hands to Lua. Shake and step events are enabled through Device and read back
 * synchronously. The accelerometer capture runs as a blocking engine call on another thread, so
 * those tests poll the listener list and the trace instead of settling. Location uses simulated
 * fixes on the shadow LocationManager, with GPS on and the network provider off.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Surface;

import com.lanveria.engine.made.AppActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Accelerometer, step counter and geolocation events reaching Lua. */
public class SensorTest extends EngineTestCase {

	/**
	 * Registers one shadow sensor per type on the activity's SensorManager and returns that
	 * manager's shadow, through which events are later sent and listeners inspected.
	 */
	private ShadowSensorManager sensors(int... types) {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
		}
		return shadowOf(manager);
	}

	/**
	 * Delivers one reading to every registered listener; the timestamp is in nanoseconds, as
	 * SensorEvent uses, and the source is a fresh shadow sensor of the given type.
	 */
	private static void send(ShadowSensorManager sensors, int type, long nanos, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(nanos).build());
	}

	/**
	 * Polls every 5 ms for up to 5 s until the trace holds count lines under prefix; it returns
	 * either way, so a timeout shows up as a mismatch in the assertion that follows.
	 */
	private static void waitForLua(String prefix, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (lua(prefix).size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	@Test
	public void shakeEventsInGUntilStopped() throws Exception {
		ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER);
		// Enabling registers an accelerometer listener; the second argument is passed unchanged by
		// both calls.
		engine(Device.class, "enableShakeEvent", true, 50);
		// Readings arrive in m/s² and reach Lua in g: 9.81 / 9.81 = 1.0. The fourth value is the
		// gap from the previous reading in ms: 0 for the first and (1250000000 − 1000000000) /
		// 1000000 = 250 for the second.
		send(sensors, Sensor.TYPE_ACCELEROMETER, 1000000000L, 0f, 0f, 9.81f);
		send(sensors, Sensor.TYPE_ACCELEROMETER, 1250000000L, 9.81f, 0f, 0f);
		engine(Device.class, "enableShakeEvent", false, 50);
		// Disabling must unregister the listener, not just stop forwarding.
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(Arrays.asList("native Device.nativeAccelerometerEvent(0.0, 0.0, 1.0, 0.0)",
				"native Device.nativeAccelerometerEvent(1.0, 0.0, 0.0, 250.0)"), lua("native"));
	}

	@Test
	public void captureLoopHandsQueuedSamplesToLuaUntilReleased() throws Exception {
		// The accelerometer feature is declared present before the capture starts.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER);
		// catchAccelerometer blocks while it forwards samples, so it runs as a future, and the
		// test waits for its listener to appear before sending.
		FutureTask<Object> capture = AppActivity.engineCall(SensorImpl.class, "catchAccelerometer", 100);
		long end = System.currentTimeMillis() + 5000;
		while (sensors.getListeners().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		// In the natural rotation the axes pass straight through: (0, 9.81, 0) becomes (0, 1, 0).
		send(sensors, Sensor.TYPE_ACCELEROMETER, 3000000000L, 0f, 9.81f, 0f);
		waitForLua("native", 1);
		// upside-down portrait, then reverse landscape: values follow the screen's axes
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// At 180° both screen axes flip: (4.905, 9.81) becomes (−0.5, −1.0).
		send(sensors, Sensor.TYPE_ACCELEROMETER, 3000000000L, 4.905f, 9.81f, 0f);
		waitForLua("native", 2);
		RuntimeEnvironment.setQualifiers("+land");
		// At 270° in landscape, x takes y and y takes minus x: (4.905, 9.81) becomes (1.0, −0.5).
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		send(sensors, Sensor.TYPE_ACCELEROMETER, 3000000000L, 4.905f, 9.81f, 0f);
		waitForLua("native", 3);
		// Release must end the loop: the future completes and the listener is gone.
		SensorImpl.releaseAccelerometer();
		capture.get(10, TimeUnit.SECONDS);
		assertTrue(sensors.getListeners().isEmpty());
		// The expected order puts the call's own line after the three events it forwarded.
		assertEquals(Arrays.asList("native SensorImpl.nativeAccelerometerEvent(0.0, 1.0, 0.0, 0.0)",
				"native SensorImpl.nativeAccelerometerEvent(-0.5, -1.0, 0.0, 0.0)",
				"native SensorImpl.nativeAccelerometerEvent(1.0, -0.5, 0.0, 0.0)",
				"call SensorImpl.catchAccelerometer(100)"), lua(""));
	}

	@Test
	public void releaseBeforeTheCaptureLoopWaitsEndsIt() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
		final ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER);
		// The capture loop synchronizes on this static object, which is read by reflection so the
		// test can hold it.
		final Object loopLock = ReflectionHelpers.getStaticField(SensorImpl.class, "syncThread");
		final CountDownLatch held = new CountDownLatch(1);
		// holds the loop's lock until the release asks, so the loop only gets there after the ask
		Thread releaser = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (loopLock) {
					held.countDown();
					// Spinning with the lock held lets the capture register its listener but keeps
					// it from reaching its wait until release has run.
					while (sensors.getListeners().isEmpty()) {
						Thread.yield();
					}
					SensorImpl.releaseAccelerometer();
				}
			}
		});
		releaser.start();
		held.await();
		// This must still return within 10 s, so the loop has to notice a release that came before
		// its wait.
		FutureTask<Object> capture = AppActivity.engineCall(SensorImpl.class, "catchAccelerometer", 100);
		capture.get(10, TimeUnit.SECONDS);
		releaser.join(10000);
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void stepCounterCountsFromEnabling() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		ShadowSensorManager sensors = sensors(Sensor.TYPE_STEP_COUNTER);
		// Counting starts at enabling: the first reading, 5000, reaches Lua as 1, and 5012 as 5012
		// − 5000 + 1 = 13.
		engine(Device.class, "enableStepCounterEvent", true);
		send(sensors, Sensor.TYPE_STEP_COUNTER, 1, 5000f);
		send(sensors, Sensor.TYPE_STEP_COUNTER, 2, 5012f);
		engine(Device.class, "enableStepCounterEvent", false);
		settle();
		assertEquals(Arrays.asList("native Device.nativeStepCounterEvent(1)", "native Device.nativeStepCounterEvent(13)"),
				lua("native"));
	}

	@Test
	public void locationUpdatesAndSingleFixReachLua() throws Exception {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The expected answers pair 0 with the enabled GPS provider and 1 with the disabled
		// network provider.
		engine(GeoLocationImpl.class, "isEnable", 0);
		engine(GeoLocationImpl.class, "isEnable", 1);
		// showSettings must open the system's location-source settings screen.
		engine(GeoLocationImpl.class, "showSettings");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// The same fix is simulated twice: continuous updates report both, while the single update
		// for id 5 reports only the first, giving location, single, location in the expected
		// trace.
		engine(GeoLocationImpl.class, "enableUpdate", true, 1, 0, 0f);
		engine(GeoLocationImpl.class, "singleUpdate", 5, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		fix.setTime(1000);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(manager).simulateLocation(fix);
		engine(GeoLocationImpl.class, "enableUpdate", false, 1, 0, 0f);
		settle();
		// Lua gets a map with status 0, the gps flag, the coordinates, altitude and accuracy at
		// Location's default 0, and the fix time as a double.
		String l = "{status=0, gps=true, longitude=121.25, latitude=31.5, altitude=0.0, accuracy=0.0, timestamp=1000.0}";
		assertEquals(Arrays.asList("return GeoLocationImpl.isEnable(0) = true", "return GeoLocationImpl.isEnable(1) = false"),
				lua("return"));
		assertEquals(Arrays.asList("native GeoLocationImpl.nativeLocationEvent(" + l + ")",
				"native GeoLocationImpl.nativeSingleLocationEvent(5, " + l + ")",
				"native GeoLocationImpl.nativeLocationEvent(" + l + ")"), lua("native"));
	}
}
