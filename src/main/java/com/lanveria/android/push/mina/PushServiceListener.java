package com.lanveria.android.push.mina;

import com.lanveria.android.push.mina.apache.core.service.IoService;
import com.lanveria.android.push.mina.apache.core.service.IoServiceListener;
import com.lanveria.android.push.mina.apache.core.session.IdleStatus;
import com.lanveria.android.push.mina.apache.core.session.IoSession;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;

public class PushServiceListener implements IoServiceListener {
	private static final String TAG = "" + PushServiceListener.class.getSimpleName();
	
	private PushConnectionManager pushHandler;
	
	public PushServiceListener(PushConnectionManager pushHandler) {
		this.pushHandler = pushHandler;
	}
	
	@Override
	public void serviceActivated(IoService service) {
		Logger.Tagged.log(TAG);
	}
	
	@Override
	public void serviceDeactivated(IoService service) {
		Logger.Tagged.log(TAG);
	}
	
	@Override
	public void serviceIdle(IoService service, IdleStatus idleStatus) {
		Logger.Tagged.log(TAG);
	}
	
	@Override
	public void sessionClosed(IoSession session) {
		Logger.Tagged.log(TAG);
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		Logger.Tagged.log(TAG);
	}
	
	@Override
	public void sessionDestroyed(IoSession session) {
		
		//session销毁,清空trueKey
		PushConstants.trueKey = "";
		//停止心跳
		pushHandler.stopHeartbeat();
		
		if(pushHandler.getPaused()) {
			pushHandler.setPaused(false);
		}else{
			Logger.Tagged.log(TAG);
			//判断网络正不正常
			if(com.lanveria.android.push.utils.PushConstants.contextRef != null && NetworkUtils.isNetworkAvailable(com.lanveria.android.push.utils.PushConstants.contextRef.get())){
				Logger.Tagged.log(TAG);
				PushConnectionManager.getInstance().connect(false);
			}
		}
	}
}
