/*
 * Declares what GodSDK needs from a plug-in. initSDK takes string settings and a listener and
 * returns a boolean. isQuitRequired pairs with quit, and release takes the activity.
 * getPluginByType returns an untyped part and may throw.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

/**
 * An SDK plug-in that GodSDK loads and initializes with its settings.
 */
public interface SDKPluginProtocol {

	boolean initSDK(Activity activity, Map<String, String> settings, SDKListener listener);

	boolean isQuitRequired();

	void quit(Activity activity, SDKListener listener);

	void release(Activity activity);

	ActivityLifeCycleListener getActivityLifeCycleListener();

	Object getPluginByType(PluginType type) throws Exception;
}
