/*
 * Plugs the push service into the SDK framework. getPluginByType hands out the inner push plugin,
 * and initSDK reads APP_ID and DEBUG_MODE before starting registration with the push manager.
 * Registration happens either directly in checkPermissionAndRegist or later in the lifecycle
 * listener after requestPermission asks for permissions. Both routes read the appId field that
 * initSDK sets, so initSDK must run first. The inner plugin answers alias and tag requests with
 * failure callbacks and only logs push on and off requests.
 */
package com.lanveria.godsdk.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanveria.android.push.main.LanveriaPushManager;
import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Lanveria Push SDK实现类
 */
public class LanveriaPushSDK implements SDKPluginProtocol {

	/**
	 * Created once in the constructor and returned for every PUSH lookup.
	 */
	private LanveriaPush mLanveriaPush;
	/**
	 * Set by initSDK and read whenever registration runs, including later from the permission
	 * result callback.
	 */
	private String appId;
	
	public LanveriaPushSDK(){
		mLanveriaPush = new LanveriaPush();
	}
	
	/**
	 * Inner plugin; each alias and tag operation reports failure to a non-null listener with its
	 * own main and sub status pair, and changes nothing.
	 */
	public class LanveriaPush implements PushPluginProtocol{

		/**
		 * Used as the push name in this plugin's callbacks and in LanveriaPushService's
		 * broadcasts.
		 */
		public static final String PUSH_NAME         = "LanveriaPush";
		@Override
		public void addAlias(Context context, String alias, PushListener listener) {
			if (listener != null) {
				// LanveriaPush目前不支持设置别名
				CallbackStatus callbackStatus = CallbackStatus.obtain();
				callbackStatus.setMainStatus(40100);
				callbackStatus.setSubStatus(40101);
				callbackStatus.setMsg("LanveriaPush目前不支持设置别名");
				listener.onAddAliasFailed(callbackStatus, getPushName());
			}

		}

		/**
		 * Asks the push manager for the client id on every call instead of caching it.
		 */
		@Override
		public String getRegistrationId(Context context) {
			//注册成功之后用这个方法获取Client id
			String cid = LanveriaPushManager.getClientId(context);	
			GodSDK.getInstance().getDebugger().i("LanveriaPushSDK getRegistrationId() == "+cid);
			return cid;
		}

		@Override
		public boolean isSupportAddAlias() {
			// 目前BoyaaPush不支持设置别名
			return false;
		}

		@Override
		public boolean isSupportRemoveAlias() {
			// 目前BoyaaPush不支持去除别名
			return false;
		}

		@Override
		public boolean isSupportRemovetTags() {
			// 目前BoyaaPush不支持去除标签
			return false;
		}

		@Override
		public boolean isSupportSetTags() {
			// 目前BoyaaPush不支持设置标签
			return false;
		}

		@Override
		public void removeAlias(Context context, String alias, PushListener listener) {
			if (listener != null) {
				// LanveriaPush目前不支持去除别名
				CallbackStatus callbackStatus = CallbackStatus.obtain();
				callbackStatus.setMainStatus(40300);
				callbackStatus.setSubStatus(40301);
				callbackStatus.setMsg("LanveriaPush目前不支持去除别名");
				listener.onRemoveAliasFailed(callbackStatus, getPushName());
			}

		}

		@Override
		public void removeTags(Context context, List<String> tags, PushListener listener) {
			if (listener != null) {
				// LanveriaPush目前不支持去除标签
				CallbackStatus callbackStatus = CallbackStatus.obtain();
				callbackStatus.setMainStatus(40700);
				callbackStatus.setSubStatus(40701);
				callbackStatus.setMsg("LanveriaPush目前不支持去除标签");
				listener.onRemoveTagsFailed(callbackStatus, getPushName());
			}

		}

		@Override
		public void setTags(Context context, List<String> tags,
				PushListener listener) {
			if (listener != null) {
				// LanveriaPush目前不支持设置标签
				CallbackStatus callbackStatus = CallbackStatus.obtain();
				callbackStatus.setMainStatus(40500);
				callbackStatus.setSubStatus(40501);
				callbackStatus.setMsg("LanveriaPush目前不支持设置标签");
				listener.onSetTagsFailed(callbackStatus, getPushName());
			}
		}

		/**
		 * Reports the same failure and status codes as the three-argument setTags.
		 */
		public void setTags(Context context, List<String> tags, PushListener listener, String tag) {
				if (listener != null) {
					CallbackStatus callbackStatus = CallbackStatus.obtain();
					callbackStatus.setMainStatus(40500);
					callbackStatus.setSubStatus(40501);
					callbackStatus.setMsg("LanveriaPush目前不支持设置标签");
					listener.onSetTagsFailed(callbackStatus, getPushName());
				}
		}

		@Override
		public void turnOffPush(Context context) {
			// Only logs; push is neither turned off here nor turned on in turnOnPush.
			GodSDK.getInstance().getDebugger().i("LanveriaPushSDK turnOffPush,当前版本没有添加关闭推送的接口 ");
		}

		@Override
		public void turnOnPush(Context context) {
			GodSDK.getInstance().getDebugger().i("LanveriaPushSDK turnOnPush,当前版本没有添加打开推送的接口 ");
		}

		@Override
		public String getPushName() {
			return PUSH_NAME;
		}

	}

	/**
	 * Only onRequestPermissionsResult does any work; every other callback is empty.
	 */
	private ActivityLifeCycleListener activityLifeCycleListener = new ActivityLifeCycleListener() {
		@Override
		public void onCreate(Activity activity) {

		}

		@Override
		public void onNewIntent(Activity activity, Intent intent) {

		}

		@Override
		public void onStart(Activity activity) {

		}

		@Override
		public void onPause(Activity activity) {

		}

		@Override
		public void onStop(Activity activity) {

		}

		@Override
		public void onDestroy(Activity activity) {

		}

		@Override
		public void onActivityResult(Activity activity, int requestCode,
				int resultCode, Intent data) {

		}

		@Override
		public void onResume(Activity activity) {

		}

		@Override
		public void onRestart(Activity activity) {

		}

		// Acts only on request code 123 from requestPermission. Both branches register, so
		// registration goes ahead whether or not the permissions were granted, and the check only
		// changes the log line. Indices 0 and 1 follow the order of the array built in
		// requestPermission.
		public void onRequestPermissionsResult(Activity activity,
				int requestCode, String[] permissions, int[] grantResults) {
			if (requestCode == DEFAULT_REQ_PERMISSION_CODE) {
				if (grantResults.length == 2 && grantResults[PERMISSION_READ_PHONE_STATE_INDEX]==PackageManager.PERMISSION_GRANTED&&grantResults[PERMISSION_WRITE_INDEX]==PackageManager.PERMISSION_GRANTED) {
					GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 申请权限:赋予权限");
					LanveriaPushManager.regist(activity.getApplication(), appId);
					GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册完成");
				}else {
					GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 申请权限:未给予权限");
					LanveriaPushManager.regist(activity.getApplication(), appId);
					GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册完成");
				}
			}
			
		}
	};

	/**
	 * Returns null for any type other than PUSH.
	 */
	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		Object plugin = null;
		switch (type) {
		case PUSH:
			plugin = mLanveriaPush;
			break;

		default:
			break;
		}
		return plugin;
	}

	/**
	 * Example: APP_ID "abc" with DEBUG_MODE "0" turns debug on, starts registration and returns
	 * true, while DEBUG_MODE "1" turns debug off. An empty APP_ID logs an error, skips
	 * registration and returns false. Every setting, APP_ID included, is written to the debug log.
	 */
	@Override
	public boolean initSDK(Activity activity, Map<String, String> settings, SDKListener listener) {
		boolean result = false;
		GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册开始");
		
		/**
		 * 日志展示
		 */
		Set<Map.Entry<String, String>> entrySet = settings.entrySet();
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			params.append(key + ":" + value + ";");
		}
		GodSDK.getInstance().getDebugger().d("LanveriaPush SDK 初始化参数params = "+params.toString());
		
		/**
		 * 获取appId,敏感参数
		 */
		appId = settings.get("APP_ID");
		// DEBUG_MODE must be present and numeric, or parseInt throws before APP_ID is checked.
		int debugMode = Integer.parseInt(settings.get("DEBUG_MODE"));
		boolean isDebug = false;
		if (debugMode==0) {
			isDebug = true;
		}else {
			isDebug = false;
		}
		LanveriaPushManager.setDebug(activity, isDebug);
		
		// A true result means only that registration has started; if a permission request is
		// pending, it finishes in the lifecycle callback.
		if (TextUtils.isEmpty(appId)) {
			GodSDK.getInstance().getDebugger().e("LanveriaPushSDK初始化参数app_id为空");
		} else{
			checkPermissionAndRegist(activity);  
			result = true;
		}
		return result;
	}
	//Android 6.0申请权限的请求码
	private static final int DEFAULT_REQ_PERMISSION_CODE = 123;
	//Android 6.0需要申请的权限在请求数组中的位置
	private final static int PERMISSION_READ_PHONE_STATE_INDEX = 0;
	private final static int PERMISSION_WRITE_INDEX = 1;

	/**
	 * Below API 23, or when both permissions are already granted, registration happens at once;
	 * otherwise it waits for the request.
	 */
	private void checkPermissionAndRegist(Activity activity) {
		//Android 6.0动态申请权限
		boolean hasWriteExternalStoragePermission;
		boolean hasReadPhoneStatePermission;
		PackageManager pkgManager = activity.getPackageManager();
		// 写SD卡权限 
		hasWriteExternalStoragePermission = pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		//读手机状态权限
		hasReadPhoneStatePermission = pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, activity.getPackageName())==PackageManager.PERMISSION_GRANTED;
		// Runtime permissions are requested only from API 23 on, where requestPermissions exists.
		if (Build.VERSION.SDK_INT >= 23 && (!hasWriteExternalStoragePermission||!hasReadPhoneStatePermission)) {
			requestPermission(activity);
		} else {
			GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化不需要申请权限");
			LanveriaPushManager.regist(activity.getApplication(), appId);
			GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册完成");
		}
	}
	/**
	 * Asks for READ_PHONE_STATE first and WRITE_EXTERNAL_STORAGE second, matching the index
	 * constants, with request code 123.
	 */
	@TargetApi(23)
	private void requestPermission(Activity activity) {
		GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化需要申请权限");
		// Android 6.0申请权限:读手机状态、写SD卡
		activity.requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, DEFAULT_REQ_PERMISSION_CODE);
	}

	/**
	 * No quit step is needed; quit and release are empty.
	 */
	@Override
	public boolean isQuitRequired() {
		return false;
	}

	@Override
	public void quit(Activity activity, SDKListener sdkListener) {

	}

	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return activityLifeCycleListener;
	}

	@Override
	public void release(Activity activity) {

	}
}
