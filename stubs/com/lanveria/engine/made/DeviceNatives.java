package com.lanveria.engine.made;

import com.lanveria.engine.device.GeoLocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;


/**
 * Stand-in for the native Lua engine's half of the device plug-in (not part of this project): the
 * bodies of the native methods of com.lanveria.engine.device, as Robolectric shadows (listed in
 * src/test/resources/robolectric.properties). Each call is a native event: it is recorded in
 * LuaRecord as "native Class.method(args)", which is what the game's Lua would receive.
 */
public final class DeviceNatives {

	private DeviceNatives() {
	}

	static void event(String name, Object... args) {
		String list = AppActivity.describe(args);
		LuaRecord.add("native " + name + "(" + list.substring(1, list.length() - 1) + ")");
	}

	@Implements(className = "com.lanveria.engine.device.Device")
	public static class DeviceShadow {
		@Implementation
		protected static void nativeAccelerometerEvent(float x, float y, float z, double timestamp) {
			event("Device.nativeAccelerometerEvent", x, y, z, timestamp);
		}

		@Implementation
		protected static void nativeAlloc() {
			event("Device.nativeAlloc");
		}

		@Implementation
		protected static void nativeStepCounterEvent(int num) {
			event("Device.nativeStepCounterEvent", num);
		}
	}

	@Implements(className = "com.lanveria.engine.device.SensorImpl")
	public static class SensorShadow {
		@Implementation
		protected static void nativeAccelerometerEvent(float x, float y, float z, double timestamp) {
			event("SensorImpl.nativeAccelerometerEvent", x, y, z, timestamp);
		}
	}

	@Implements(className = "com.lanveria.engine.device.CameraImpl")
	public static class CameraShadow {
		@Implementation
		protected static void nativeEvent(int code, String filename) {
			event("CameraImpl.nativeEvent", code, filename);
		}
	}

	@Implements(className = "com.lanveria.engine.device.GalleryImpl")
	public static class GalleryShadow {
		@Implementation
		protected static void nativeEvent(int result, String path) {
			event("GalleryImpl.nativeEvent", result, path);
		}
	}

	@Implements(className = "com.lanveria.engine.device.DialogImpl")
	public static class DialogShadow {
		@Implementation
		protected static void nativeEvent(int id, int btnIndex) {
			event("DialogImpl.nativeEvent", id, btnIndex);
		}
	}

	@Implements(className = "com.lanveria.engine.device.PermissionsImpl")
	public static class PermissionsShadow {
		@Implementation
		protected static void nativeEvent(int id, boolean granted) {
			event("PermissionsImpl.nativeEvent", id, granted);
		}
	}

	@Implements(className = "com.lanveria.engine.device.NetworkInfoImpl")
	public static class NetworkInfoShadow {
		@Implementation
		protected static void nativeEvent(boolean available, int type) {
			event("NetworkInfoImpl.nativeEvent", available, type);
		}
	}

	@Implements(className = "com.lanveria.engine.device.PowerInfoImpl")
	public static class PowerInfoShadow {
		@Implementation
		protected static void nativeBatteryChangedEvent(float level) {
			event("PowerInfoImpl.nativeBatteryChangedEvent", level);
		}

		@Implementation
		protected static void nativePowerEvent(int eventID, boolean isOn) {
			event("PowerInfoImpl.nativePowerEvent", eventID, isOn);
		}
	}

	@Implements(className = "com.lanveria.engine.device.GeoLocationImpl")
	public static class GeoLocationShadow {
		@Implementation
		protected static void nativeLocationEvent(GeoLocation l) {
			event("GeoLocationImpl.nativeLocationEvent", l);
		}

		@Implementation
		protected static void nativeSingleLocationEvent(int id, GeoLocation l) {
			event("GeoLocationImpl.nativeSingleLocationEvent", id, l);
		}
	}

	@Implements(className = "com.lanveria.engine.device.WebViewImpl")
	public static class WebViewShadow {
		@Implementation
		protected static void nativeEvent(int id, int event) {
			event("WebViewImpl.nativeEvent", id, event);
		}

		@Implementation
		protected static void nativeJsCall(int id, byte[] data) {
			event("WebViewImpl.nativeJsCall", id, new String(data));
		}
	}
}
