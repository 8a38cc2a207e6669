/*
 * Receives push connection events; PushHandler calls it on session open and close, on each message
 * received or sent, and on caught exceptions.
 */
package com.lanveria.android.push.mina;

public interface PushCallback {

	/**
	 * sessionOpened
	 */
	public void onSessionOpened();

	/**
	 * sessionClosed
	 */
	public void onSessionClosed();

	/**
	 * messageReceived
	 */
	public void onMessageReceived(Object message);

	/**
	 * messageSent
	 */
	public void onMessageSent();

	public void onConnectSucceed();

	/**
	 * exceptionCaught
	 */
	public void onExceptionCaught();

	public void onConnectFailed();

}
