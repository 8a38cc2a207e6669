package com.lanveria.enginelnbenxiqp.main;

import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.entity.QRUtil.QRUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Lua calls Java through Game.OnLuaCall(): the engine has written the call's name into Dict under
 * HandlerManager.kcallEvent, and its argument under name + "_parm". The name is one of
 * HandlerManager's kXxx names, or the command code itself for a command that has no name.
 * Commands that HandlerManager answers on the Lua thread are handled here directly; the others go
 * to Game's handler with the argument as Bundle "data", and, for a JSON object, each of its keys.
 */
public class LuaCallManager {

	private static LuaCallManager instance;

	/** HandlerManager's call names and the codes they name. */
	private static final HashMap<String, Integer> CODES = new HashMap<String, Integer>();
	static {
		CODES.put(HandlerManager.kGetNetworkAvailability, HandlerManager.GET_NETWORK_AVAILABILITY);
		CODES.put(HandlerManager.kGetNetworkActivity, HandlerManager.GET_NETWORK_ACTIVITY);
		CODES.put(HandlerManager.kSetNetwork, HandlerManager.HANDLER_SET_NEWWORK);
		CODES.put(HandlerManager.kGetBatteryLevel, HandlerManager.SYS_BATTERY_INFO);
		CODES.put(HandlerManager.kGetMemory, HandlerManager.SYS_MEMORY_INFO);
		CODES.put(HandlerManager.kGetAvailMemory, HandlerManager.SYS_MEMORY_INFO);
		CODES.put(HandlerManager.kGetSignalStrength, HandlerManager.HANDLER_GET_SIGNALSTRENGTH);
		CODES.put(HandlerManager.kPreloadSound, HandlerManager.HANDLER_PRELOAD_SOUND);
		CODES.put(HandlerManager.kShowVibrate, HandlerManager.HANDLER_DEVICE_SHAKE);
		CODES.put(HandlerManager.kupdateVersion, HandlerManager.UPDATEVERSION);
		CODES.put(HandlerManager.kUpdateAPK, HandlerManager.HANDLER_UPDATE_APK);
		CODES.put(HandlerManager.kShowToast, HandlerManager.HANDLER_SHOW_TOAST);
		CODES.put(HandlerManager.kShowLoadingScene, HandlerManager.HANDLER_SHOW_LOADING_SCENE);
		CODES.put(HandlerManager.kHideLoadingScene, HandlerManager.HANDLER_CLOSE_LOADING_SCENE);
		CODES.put(HandlerManager.kShowLoadingDialog, HandlerManager.HANDLER_SHOW_LOADING_DIALOG);
		CODES.put(HandlerManager.kHideLoadingDialog, HandlerManager.HANDLER_CLOSE_LOADING_DIALOG);
		CODES.put(HandlerManager.kNewWebView, HandlerManager.HANDLER_NEW_WEBVIEW);
		CODES.put(HandlerManager.kSetWebViewUrl, HandlerManager.HANDLER_SET_WEBVIEWURL);
		CODES.put(HandlerManager.kGoBackWebViewUrl, HandlerManager.HANDLER_GOBACK_WEBVIEW);
		CODES.put(HandlerManager.kDelWebView, HandlerManager.HANDLER_DEL_WEBVIEW);
		CODES.put(HandlerManager.kShowEmbedWebView, HandlerManager.HANDLER_SHOW_EMBED_WEBVIEW);
		CODES.put(HandlerManager.kHideEmbedWebView, HandlerManager.HANDLER_HIDE_EMBED_WEBVIEW);
		CODES.put(HandlerManager.kUploadFeedbackImage, HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE);
		CODES.put(HandlerManager.kUploadHeadImage, HandlerManager.HANDLER_SAVE_HEAD);
		CODES.put(HandlerManager.kChooseImage, HandlerManager.HANDLER_CHOOSE_IMAGE);
		CODES.put(HandlerManager.kAutoDial, HandlerManager.HANDLER_AUTO_DIAL);
		CODES.put(HandlerManager.kAutoSelectDial, HandlerManager.HANDLER_AUTO_SELECT_DIAL);
		CODES.put(HandlerManager.kOpenWebPage, HandlerManager.HANDLER_OPEN_WEBPAGE);
		CODES.put(HandlerManager.kOpenNetSettings, HandlerManager.HANDLER_OPEN_NET_SETTINGS);
		CODES.put(HandlerManager.kOpenSmsEdit, HandlerManager.HANDLER_OPEN_SMS_EDIT);
		CODES.put(HandlerManager.kChangeScreenOrientation, HandlerManager.HANDLER_CHANGE_SCREEN_ORIENTATION);
		CODES.put(HandlerManager.kStartTongYiPay, HandlerManager.HANDLER_Start_TongYiPay);
	}

	public static LuaCallManager getInstance() {
		if (instance == null) {
			instance = new LuaCallManager();
		}
		return instance;
	}

	/** Runs on the Lua thread, as the engine calls OnLuaCall() there. */
	public void startLuaCall() {
		String name = Dict.getString(HandlerManager.kcallEvent, HandlerManager.kcallEvent);
		Integer code = CODES.get(name);
		if (code == null) {
			try {
				code = Integer.valueOf(name);
			} catch (NumberFormatException e) {
				Log.e("LuaCallManager", "unknown Lua call: " + name);
				return;
			}
		}
		String param = HandlerManager.getHandlerManager().getParam(name);
		if (code == HandlerManager.HANDLER_CREATE_QR_RESULT) {
			// Lua asks for a QR picture under 1270; QRUtil answers under the same code with msg.obj, which Game's case reads
			QRUtil.getInstance().createQR(param);
			return;
		}
		if (onLuaThread(code)) {
			HandlerManager.getHandlerManager().handler(code, param, name);
			return;
		}
		Message msg = Game.getGameHandler().obtainMessage(code);
		msg.setData(toBundle(param));
		msg.sendToTarget();
	}

	/** The commands that HandlerManager.handler serves and Game's switch does not forward. */
	private static boolean onLuaThread(int code) {
		switch (code) {
		case HandlerManager.GET_NETWORK_AVAILABILITY:
		case HandlerManager.GET_NETWORK_ACTIVITY:
		case HandlerManager.SYS_DEVICE_ID:
		case HandlerManager.SYS_MACHINE_ID:
		case HandlerManager.SMS_GET_PW:
		case HandlerManager.SYS_PHONE_INFO:
		case HandlerManager.SYS_BATTERY_INFO:
		case HandlerManager.SYS_MEMORY_INFO:
		case HandlerManager.HANDLER_DEVICE_SHAKE:
		case HandlerManager.HANDLER_UPLOAD_DUMP_FILE:
		case HandlerManager.HANDLER_GET_CONTACTS:
		case HandlerManager.HANDLER_GET_SIGNALSTRENGTH:
		case HandlerManager.HANDLER_UPLOAD_LOG_FILE:
		case HandlerManager.HANDLER_Start_TongYiPay: // reaches the pay listeners, as 710-719 do through Game
			return true;
		default:
			return false;
		}
	}

	private static Bundle toBundle(String param) {
		Bundle bundle = new Bundle();
		bundle.putString("data", param);
		if (param == null) {
			return bundle;
		}
		try {
			JSONObject json = new JSONObject(param);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				if (value instanceof Integer) {
					bundle.putInt(key, (Integer) value);
				} else {
					bundle.putString(key, String.valueOf(value));
				}
			}
		} catch (JSONException e) {
			// not a JSON object: "data" alone carries it
		}
		return bundle;
	}
}
