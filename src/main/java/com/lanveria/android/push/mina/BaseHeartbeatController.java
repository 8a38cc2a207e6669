package com.lanveria.android.push.mina;

import android.content.Context;

import com.lanveria.android.push.mina.apache.filter.keepalive.KeepAliveFilter;

/**
 * Heartbeat Manager to control heartbeat
 * 
 */
public abstract class BaseHeartbeatController {
	protected int initialInterval =  20000;

	protected int minHeartbeat = 30;
	protected int maxHeartbeat = 180;
	protected int heartbeatStep =  20;
	

	protected volatile boolean running = false;
	protected volatile int retryCount;

	/**
	 * Attaches the heartbeat control to the given context and filter.
	 * 
	 * @param context
	 *            A {@link Context} of android application.
	 * @param filter
	 *            The IoFilterAdapter to be controlled.
	 */
	protected abstract void attach(Context context, KeepAliveFilter filter);

	/**
	 * This method is called to toggle the Heartbeat on and off if any signals
	 * need to start/stop heartbeat.
	 * 
	 * 
	 * @param on
	 *            Set <code>true</code> to start heartbeating, 
	 *            <code>false</code> to stop it.
	 * @param filter
	 *            The IoFilterAdapter to be controlled.
	 * @param sessionKey The key symbolized the session.
	 */
	protected abstract void toggle(boolean on, KeepAliveFilter filter,
			String sessionKey);

	protected void setHeartbeatRange(int min,int max,int step){
		minHeartbeat = min;
		maxHeartbeat = max;
		heartbeatStep = step;
		System.out.println("set minMax:"+min+",maxHeart:"+max+",step:"+step);
	}
}
