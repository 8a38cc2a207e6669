package com.lanveria.godsdk.core;

/**
 * The parts a plug-in can hand out through getPluginByType.
 */
public enum PluginType {
	/**
	 * Handed out as a PushPluginProtocol by getPluginByType.
	 */
	PUSH
}
