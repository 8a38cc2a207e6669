/*
 * Extends MINA's keep-alive filter to report heartbeat events to a HeartbeatListener. It reports a
 * start when a session opens, a stop when it closes, and a failure when a keep-alive request times
 * out. The timeout handler handed to MINA first notifies the listener and then runs the caller's
 * policy. The listener can be set or replaced at any time, and each hook skips the notice while it
 * is null.
 */
package com.lanveria.android.push.mina.apache.filter.keepalive;

import com.lanveria.android.push.mina.HeartbeatListener;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/**
 * MINA's KeepAliveFilter that also tells a {@link HeartbeatListener} when the heartbeat starts
 * (session opened), stops (session closed) and fails (a heartbeat request timed out).
 */
public class KeepAliveFilter extends org.apache.mina.filter.keepalive.KeepAliveFilter {

	/**
	 * Read from the anonymous timeout handler and from both session callbacks. It may be null, and
	 * each reader checks for that.
	 */
	private HeartbeatListener heartBeatListener;

	public KeepAliveFilter(KeepAliveMessageFactory messageFactory, IdleStatus interestedIdleStatus,
			final KeepAliveRequestTimeoutHandler policy, int keepAliveRequestInterval,
			int keepAliveRequestTimeout) {
		// The handler cannot reach this instance's field directly while the super call runs. It
		// therefore casts the filter MINA passes in, which is this object, to reach the listener
		// at timeout time.
		super(messageFactory, interestedIdleStatus, new KeepAliveRequestTimeoutHandler() {
			@Override
			public void keepAliveRequestTimedOut(org.apache.mina.filter.keepalive.KeepAliveFilter filter,
					IoSession session) throws Exception {
				HeartbeatListener listener = ((KeepAliveFilter) filter).heartBeatListener;
				if (listener != null) {
					listener.onHeartbeatFailed();
				}
				// Runs after the listener, so the listener hears of the failure before the given
				// policy acts, whether it closes the session or throws.
				policy.keepAliveRequestTimedOut(filter, session);
			}
		}, keepAliveRequestInterval, keepAliveRequestTimeout);
	}

	public void setHeartBeatListener(HeartbeatListener heartBeatListener) {
		this.heartBeatListener = heartBeatListener;
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception {
		if (heartBeatListener != null) {
			// The listener is told before the session-opened event goes further down the filter
			// chain.
			heartBeatListener.onHeartbeatStart();
		}
		super.sessionOpened(nextFilter, session);
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
		if (heartBeatListener != null) {
			heartBeatListener.onHeartbeatStop();
		}
		super.sessionClosed(nextFilter, session);
	}
}
