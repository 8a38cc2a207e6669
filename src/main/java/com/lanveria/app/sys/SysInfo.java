package com.lanveria.app.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SimUtil;

import java.security.MessageDigest;
import java.util.TreeMap;

/**
 * Device and install information that Lua asks for (device id, machine id, phone information).
 */
public class SysInfo {

	private static final String TAG = "SysInfo";
	private static final String PREFS = "sysInfo";
	private static final String KEY_INSTALL_TIME = "apkInstallTime";

	/** Records the first run's time as the install time; LocalInfo reports it. */
	public static void setApkInstallTime() {
		// Each call overwrites the stored time. commit() writes it before returning.
		GameActivity.mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong(KEY_INSTALL_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * The telephony device id (IMEI/MEID). When the system refuses it or has none and
	 * useAndroidId is set, the ANDROID_ID stands in; "" when there is no id at all.
	 */
	public static String onGetDeviceId(Context context, boolean useAndroidId) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// This throws without the phone-state permission, or if tm is null. Catching it lets
			// the ANDROID_ID fallback still run.
			id = tm.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "getDeviceId: " + e);
		}
		// An empty id counts as missing, the same as null.
		if ((id == null || id.length() == 0) && useAndroidId) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	/** The machine id: MD5 (hex) of the device id and the MAC address, stable for one device. */
	public static String onGetMachineId(Context context, boolean useAndroidId) {
		// The result changes whenever either input changes.
		String source = onGetDeviceId(context, useAndroidId) + SimUtil.getLocalMacAddress();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "%02x" keeps leading zeros, so 16 digest bytes always give 32 lowercase hex
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "getMachineId: " + e);
			// If MD5 or UTF-8 is unavailable, the unhashed concatenation is returned instead.
			return source;
		}
	}

	/** The phone's information as a JSON object. */
	public static String LocalInfo(Context context) {
		// TreeMap keeps the keys in sorted order.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("model", Build.MODEL);
		map.put("brand", Build.BRAND);
		map.put("osVersion", Build.VERSION.RELEASE);
		map.put("sdkInt", Build.VERSION.SDK_INT);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		map.put("operator", tm == null ? "" : tm.getSimOperatorName());
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		map.put("width", dm.widthPixels);
		map.put("height", dm.heightPixels);
		map.put("versionCode", getVersionCode(context));
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// This is 0 when setApkInstallTime has never run.
		map.put("installTime", sp.getLong(KEY_INSTALL_TIME, 0));
		return new JsonUtil(map).toString();
	}

	/** The app's versionCode, 0 when it cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "getVersionCode: " + e);
			return 0;
		}
	}
}
