package com.lanveria.entity.godsdk;

import android.app.Activity;
import android.content.Intent;

import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.godsdk.core.GodSDK;

/**
 * Hands the game activity's lifecycle calls to GodSDK.
 */
public class GodSDKHelper {

	private static GodSDKHelper instance = null;

	public static synchronized GodSDKHelper getInstance() {
		if (instance == null) {
			instance = new GodSDKHelper();
		}
		return instance;
	}

	public void init() {
		GodSDK.getInstance().init(Game.mActivity);
	}

	public void onCreate() {
		GodSDK.getInstance().onCreate(Game.mActivity);
	}

	public void onNewIntent(Intent intent) {
		GodSDK.getInstance().onNewIntent(Game.mActivity, intent);
	}

	public void onStart() {
		GodSDK.getInstance().onStart(Game.mActivity);
	}

	public void onResume() {
		GodSDK.getInstance().onResume(Game.mActivity);
	}

	public void onPause() {
		GodSDK.getInstance().onPause(Game.mActivity);
	}

	public void onStop() {
		GodSDK.getInstance().onStop(Game.mActivity);
	}

	public void onRestart() {
		GodSDK.getInstance().onRestart(Game.mActivity);
	}

	public void onDestroy() {
		GodSDK.getInstance().onDestroy(Game.mActivity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GodSDK.getInstance().onActivityResult(Game.mActivity, requestCode, resultCode, data);
	}

	/**
	 * The Alipay account check belongs to an Alipay plug-in, and GodSDK loads none: it is only logged.
	 */
	public void AlipaySimpleCheckAccount(Activity activity) {
		GodSDK.getInstance().getDebugger().i("GodSDKHelper AlipaySimpleCheckAccount: no Alipay plugin loaded");
	}
}
