package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the SDK plug-ins, initializes each with its settings and hands them the activity's
 * lifecycle calls and permission results.
 */
public class GodSDK {

	private static GodSDK instance;

	private final Debugger mDebugger = new Debugger();
	private final List<SDKPluginProtocol> mPlugins = new ArrayList<SDKPluginProtocol>();

	public static synchronized GodSDK getInstance() {
		if (instance == null) {
			instance = new GodSDK();
		}
		return instance;
	}

	public Debugger getDebugger() {
		return mDebugger;
	}

	/**
	 * Creates the plug-ins and initializes them; only those whose initSDK answers true are kept.
	 * LanveriaPush gets the manifest's app_id as APP_ID and DEBUG_MODE 0 (log on) for a
	 * debuggable app; Getui reads its keys from the manifest itself.
	 *
	 * @return true when every plug-in initialized
	 */
	public boolean init(Activity activity) {
		mPlugins.clear();
		Map<String, String> pushSettings = new HashMap<String, String>();
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString("app_id") != null) {
				pushSettings.put("APP_ID", metaData.getString("app_id"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			mDebugger.e("GodSDK init Exception", e);
		}
		boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		pushSettings.put("DEBUG_MODE", debuggable ? "0" : "1");

		boolean result = initPlugin(activity, new GetuiSDK(), new HashMap<String, String>());
		return initPlugin(activity, new LanveriaPushSDK(), pushSettings) && result;
	}

	private boolean initPlugin(Activity activity, SDKPluginProtocol plugin, Map<String, String> settings) {
		boolean result = plugin.initSDK(activity, settings, null);
		mDebugger.i("GodSDK " + plugin.getClass().getSimpleName() + " initSDK == " + result);
		if (result) {
			mPlugins.add(plugin);
		}
		return result;
	}

	/**
	 * The part of the given type of each plug-in that has one, e.g. each push plug-in for PUSH.
	 */
	public List<Object> getPluginsByType(PluginType type) {
		List<Object> result = new ArrayList<Object>();
		for (SDKPluginProtocol plugin : mPlugins) {
			try {
				Object obj = plugin.getPluginByType(type);
				if (obj != null) {
					result.add(obj);
				}
			} catch (Exception e) {
				mDebugger.e("GodSDK getPluginByType Exception", e);
			}
		}
		return result;
	}

	private List<ActivityLifeCycleListener> listeners() {
		List<ActivityLifeCycleListener> result = new ArrayList<ActivityLifeCycleListener>();
		for (SDKPluginProtocol plugin : mPlugins) {
			if (plugin.getActivityLifeCycleListener() != null) {
				result.add(plugin.getActivityLifeCycleListener());
			}
		}
		return result;
	}

	public void onCreate(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onCreate(activity);
		}
	}

	public void onNewIntent(Activity activity, Intent intent) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onNewIntent(activity, intent);
		}
	}

	public void onStart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStart(activity);
		}
	}

	public void onResume(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onResume(activity);
		}
	}

	public void onPause(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onPause(activity);
		}
	}

	public void onStop(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onStop(activity);
		}
	}

	public void onRestart(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onRestart(activity);
		}
	}

	public void onDestroy(Activity activity) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onDestroy(activity);
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (ActivityLifeCycleListener l : listeners()) {
			l.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityLifeCycleListener l : listeners())
			l.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}

	/**
	 * The SDK's log.
	 */
	public static class Debugger {

		private static final String TAG = "GodSDK";

		public void d(String msg) {
			Log.d(TAG, msg);
		}

		public void i(String msg) {
			Log.i(TAG, msg);
		}

		public void e(String msg) {
			Log.e(TAG, msg);
		}

		public void e(String msg, Throwable tr) {
			Log.e(TAG, msg, tr);
		}
	}
}
