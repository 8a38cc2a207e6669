/*
 * Receives callbacks from the Getui push service, which GetuiSDK.initSDK registers as its intent
 * service. It forwards the client id and pass-through payloads as GodSDKPush broadcasts tagged
 * with the getuiPush name, and ignores the other callbacks.
 */
package com.lanveria.godsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiIntentService extends GTIntentService {
	
	@Override
	public void onReceiveServicePid(Context context, int pid) {
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		GodSDK.getInstance().getDebugger().i("GetuiIntentService获取个推cid：" + clientid);
		
		// A null or empty client id is still logged but never broadcast.
		if(!TextUtils.isEmpty(clientid))
			GodSDKPush.broadcastGetRegistrationId(context, clientid, GetuiSDK.GetuiPush.PUSH_NAME);
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		byte[] payload = msg.getPayload();
		if (payload != null) {
			// The payload bytes are decoded with the platform default charset; a null payload
			// produces no log line and no broadcast.
			String data = new String(payload);
			
			GodSDK.getInstance().getDebugger().i("GetuiIntentService获取个推透传: " + data);
			
			GodSDKPush.broadcastReceiveRawData(context, data, GetuiSDK.GetuiPush.PUSH_NAME);
		}
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
	}
	
}
