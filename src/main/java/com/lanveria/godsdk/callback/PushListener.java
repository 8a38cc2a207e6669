package com.lanveria.godsdk.callback;

/**
 * Answers of a push plug-in's alias and tag calls, each with the name of the push that answers.
 */
public interface PushListener {

	void onAddAliasFailed(CallbackStatus status, String pushName);

	void onRemoveAliasFailed(CallbackStatus status, String pushName);

	void onSetTagsSuccess(CallbackStatus status, String pushName);

	void onSetTagsFailed(CallbackStatus status, String pushName);

	void onRemoveTagsFailed(CallbackStatus status, String pushName);
}
