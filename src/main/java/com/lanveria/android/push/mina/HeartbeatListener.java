/*
 * Callbacks for heartbeat start, stop and failure, set on the keep-alive filter.
 */
package com.lanveria.android.push.mina;

public interface HeartbeatListener {
	void onHeartbeatStart();

	void onHeartbeatStop();

    void onHeartbeatFailed();
}
