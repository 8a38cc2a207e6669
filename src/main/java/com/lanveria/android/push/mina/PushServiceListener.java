/*
 * Watches MINA service and session lifecycle events and logs most of them. When a session is
 * destroyed, it resets the shared push state and decides whether to reconnect. A paused flag on
 * the connection manager suppresses one reconnect and is then cleared.
 */
package com.lanveria.android.push.mina;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.NetworkUtils;
import com.lanveria.android.push.utils.PushConstants;

public class PushServiceListener implements IoServiceListener {
	private static final String TAG = PushServiceListener.class.getSimpleName();
	
	private PushConnectionManager connectionManager;
	
	public PushServiceListener(PushConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	@Override
	public void serviceActivated(IoService service) {
		Logger.TaggedLogger.debug(TAG);
	}
	
	@Override
	public void serviceDeactivated(IoService service) {
		Logger.TaggedLogger.debug(TAG);
	}
	
	@Override
	public void serviceIdle(IoService service, IdleStatus idleStatus) {
		Logger.TaggedLogger.debug(TAG);
	}
	
	@Override
	public void sessionClosed(IoSession session) {
		Logger.TaggedLogger.debug(TAG);
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		Logger.TaggedLogger.debug(TAG);
	}
	
	@Override
	public void sessionDestroyed(IoSession session) {
		
		//session销毁,清空trueKey
		PushConstants.trueKey = "";
		//停止心跳
		connectionManager.stopHeartbeat();
		
		// Clearing trueKey makes later frames use the fallback key again until a new login
		// response arrives. If paused is set, it is reset and no reconnect happens. Otherwise
		// connect(false) runs on the singleton manager, and only when contextRef is set and the
		// network is available.
		if(connectionManager.getPaused()) {
			connectionManager.setPaused(false);
		}else{
			Logger.TaggedLogger.debug(TAG);
			//判断网络正不正常
			if(PushConstants.contextRef != null && NetworkUtils.isNetworkAvailable(PushConstants.contextRef.get())){
				Logger.TaggedLogger.debug(TAG);
				PushConnectionManager.getInstance().connect(false);
			}
		}
	}
}
