/*
 * Stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk): the app's service that
 * the stand-in PushManager starts with a client id or a pushed payload, handed to the callbacks.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.hasExtra(PushManager.EXTRA_CLIENT_ID)) {
				onReceiveClientId(this, intent.getStringExtra(PushManager.EXTRA_CLIENT_ID));
			}
			if (intent.hasExtra(PushManager.EXTRA_PAYLOAD)) {
				onReceiveMessageData(this, new GTTransmitMessage(intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD)));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public abstract void onReceiveServicePid(Context context, int pid);

	public abstract void onReceiveClientId(Context context, String clientid);

	public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

	public abstract void onReceiveOnlineState(Context context, boolean online);

	public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
