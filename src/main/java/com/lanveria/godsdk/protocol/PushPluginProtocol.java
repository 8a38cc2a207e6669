/*
 * Declares the push operations a plug-in offers: its name and registration id, alias and tag
 * changes whose outcome goes to a PushListener, and turning push on or off. The four isSupport
 * queries are answered separately from the four matching change calls.
 */
package com.lanveria.godsdk.protocol;

import android.content.Context;

import com.lanveria.godsdk.callback.PushListener;

import java.util.List;

/**
 * The push part of a plug-in, handed out by getPluginByType(PluginType.PUSH).
 */
public interface PushPluginProtocol {

	String getPushName();

	String getRegistrationId(Context context);

	boolean isSupportAddAlias();

	boolean isSupportRemoveAlias();

	boolean isSupportSetTags();

	boolean isSupportRemovetTags();

	/**
	 * Returns nothing; the outcome reaches the caller only through listener.
	 */
	void addAlias(Context context, String alias, PushListener listener);

	void removeAlias(Context context, String alias, PushListener listener);

	void setTags(Context context, List<String> tags, PushListener listener);

	void removeTags(Context context, List<String> tags, PushListener listener);

	void turnOnPush(Context context);

	void turnOffPush(Context context);
}
