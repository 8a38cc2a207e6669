/*
 * Turns each PushListener callback into one string in answers, so a test can check which callbacks
 * fired, in what order, and with which status fields and push name.
 */
package com.lanveria.godsdk.core;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;

import java.util.ArrayList;
import java.util.List;

/** Records each answer as "callback main sub msg pushName". */
class RecordingPushListener implements PushListener {

	final List<String> answers = new ArrayList<String>();

	private void record(String callback, CallbackStatus s, String pushName) {
		// Fields are joined by single spaces. For example, onSetTagsFailed with main status 1, sub
		// status 2, msg "bad" and push name "gt" records "onSetTagsFailed 1 2 bad gt". A null msg
		// or pushName is written as "null".
		answers.add(callback + " " + s.getMainStatus() + " " + s.getSubStatus() + " " + s.getMsg() + " " + pushName);
	}

	public void onAddAliasFailed(CallbackStatus s, String pushName) { record("onAddAliasFailed", s, pushName); }

	public void onRemoveAliasFailed(CallbackStatus s, String pushName) { record("onRemoveAliasFailed", s, pushName); }

	public void onSetTagsSuccess(CallbackStatus s, String pushName) { record("onSetTagsSuccess", s, pushName); }

	public void onSetTagsFailed(CallbackStatus s, String pushName) { record("onSetTagsFailed", s, pushName); }

	public void onRemoveTagsFailed(CallbackStatus s, String pushName) { record("onRemoveTagsFailed", s, pushName); }
}
