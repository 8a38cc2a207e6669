package com.lanveria.android.push.mina;

import android.content.Context;

import com.lanveria.android.push.mina.apache.filter.keepalive.KeepAliveFilter;
import com.lanveria.android.push.utils.Logger;

/**
 * Heartbeat Manager: sets the keep-alive interval of the filter
 * 
 */
public class HeartbeatController extends BaseHeartbeatController {

	/**
	 * A new network starts again from the shortest heartbeat (seconds).
	 */
	@Override
	protected void attach(Context context, KeepAliveFilter filter) {
		// retryCount, minHeartbeat and running are inherited from BaseHeartbeatController.
		retryCount = 0;
		filter.setRequestInterval(minHeartbeat);
	}

	@Override
	protected void toggle(boolean on, KeepAliveFilter filter, String sessionKey) {
		// Only records the state and logs it; the filter's interval is left as it is.
		running = on;
		Logger.debug("heartbeat " + (on ? "on" : "off") + ", network key: " + sessionKey
				+ ", interval: " + filter.getRequestInterval());
	}
}
