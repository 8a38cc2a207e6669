/*
 * Handles the push SDK's service callbacks. Pass-through messages are forwarded as their toString
 * text, and a successful registration forwards the client id, both tagged with PUSH_NAME.
 */
package com.lanveria.godsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.main.LanveriaPushManager;
import com.lanveria.android.push.main.LanveriaPushMessageIntentService;

/**
 * Receives LanveriaPush callbacks and forwards them to GodSDKPush under the LanveriaPush name.
 */
public class LanveriaPushService extends LanveriaPushMessageIntentService {
	
	/**
	 * 收取透传消息
	 */
	@Override
	public void onMessageArrived(Context context, LanveriaPushMessage message) {
		// A null message is ignored; otherwise its toString form is what receivers get as raw
		// data.
		if (message != null) {
			String str = message.toString();
			GodSDK.getInstance().getDebugger().i("LanveriaPushService获取透传消息: "+str);
			GodSDKPush.broadcastReceiveRawData(context, str,LanveriaPushSDK.LanveriaPush.PUSH_NAME);
		}
	}
	
	@Override
	public void onRegistFailed(Context context) {
		// Registration failure is only logged; nothing is broadcast.
		GodSDK.getInstance().getDebugger().i("LanveriaPush注册失败");
	}

	@Override
	public void onRegistSucceed(Context context) {
		//注册成功之后用这个方法获取Client id
		String cid = LanveriaPushManager.getClientId(context);
		GodSDK.getInstance().getDebugger().i("LanveriaPush注册成功,LanveriaPushService获取clientId："+cid);
		// An empty client id is logged but not broadcast.
		if (!TextUtils.isEmpty(cid)) {
			GodSDKPush.broadcastGetRegistrationId(context, cid,LanveriaPushSDK.LanveriaPush.PUSH_NAME);
		}
	}
}
