package com.lanveria.godsdk.callback;

/**
 * Result of a plug-in call handed to a listener: a main status, a sub status and a message.
 */
public class CallbackStatus {

	private int mainStatus;
	private int subStatus;
	private String msg;

	public static CallbackStatus obtain() {
		return new CallbackStatus();
	}

	public int getMainStatus() {
		return mainStatus;
	}

	public void setMainStatus(int mainStatus) {
		this.mainStatus = mainStatus;
	}

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
