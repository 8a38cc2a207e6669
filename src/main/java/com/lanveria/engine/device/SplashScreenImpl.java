/*
 * Closing the splash screen does nothing, since close has an empty body.
 */
package com.lanveria.engine.device;

public class SplashScreenImpl {
    static public void close() {
    }

}
