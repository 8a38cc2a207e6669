package com.lanveria.godsdk.callback;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity lifecycle calls and permission results that GodSDK hands on to a plug-in.
 */
public interface ActivityLifeCycleListener {

	void onCreate(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onStart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onRestart(Activity activity);

	void onDestroy(Activity activity);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
