package com.lanveria.godsdk.callback;

/**
 * Listener handed to a plug-in's own special methods.
 */
public interface SpecialMethodListener {
}
