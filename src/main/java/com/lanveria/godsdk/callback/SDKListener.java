package com.lanveria.godsdk.callback;

/**
 * Listener handed to a plug-in's initSDK and quit.
 */
public interface SDKListener {
}
