/*
 * Passes Android battery and power broadcasts on to native code. Each of three kinds of event is
 * switched on and off through a public enable method, which registers or unregisters a receiver
 * with the activity; a static flag per kind makes repeated calls harmless. The receivers forward
 * each event to a native method through Device's render-thread queue. Separate getters read the
 * sticky battery broadcast on demand and need no registered receiver.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerInfoImpl {
    /**
     * Event IDs passed to nativePowerEvent; its boolean says whether the condition began or ended.
     */
    private static final int BATTERY_LOW      = 1;
    private static final int POWER_CONNECTED  = 0;

    private static boolean isPowerConnectedReg = false;
    private static boolean isLowPowerReg = false;
    private static boolean isBatteryChangedReg = false;
    
    /**
     * Last battery level reported; 0 means no reading yet, so the next broadcast only stores its
     * level.
     */
    private static int lastBatteryValue = 0;
    
    /**
     * Connect sends (POWER_CONNECTED, true) and disconnect sends (POWER_CONNECTED, false).
     */
    private static BroadcastReceiver powerConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                onPowerEvent(POWER_CONNECTED, true);
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                onPowerEvent(POWER_CONNECTED, false);
            }
        }
    };
    
    /**
     * Low sends (BATTERY_LOW, true) and okay sends (BATTERY_LOW, false).
     */
    private static BroadcastReceiver lowPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                onPowerEvent(BATTERY_LOW, true);
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                onPowerEvent(BATTERY_LOW, false);
            }
        }
    };
    
    private static BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Registering for ACTION_BATTERY_CHANGED delivers the current sticky state at
                // once; this first broadcast only stores the level, so native code hears only
                // later changes.
                if (lastBatteryValue == 0) {
                    lastBatteryValue = level;
                }
                // Example: with 58 stored, level 57 and scale 100 store 57 and report 0.57; a
                // repeat of 57 reports nothing.
                if (lastBatteryValue != level) {
                    lastBatteryValue = level;
                    onBatteryChangedEvent((float)level / scale);
                }
            }
        }
    };
    
    static native void nativeBatteryChangedEvent(float level);
    static native void nativePowerEvent(int eventID, boolean isOn);
    
    /**
     * Defers the native call to the render thread, so native code receives battery events there
     * and not on the receiver's thread.
     */
    private static void onBatteryChangedEvent(final float level) {
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativeBatteryChangedEvent(level);
            }
        });
    }
    
    private static void onPowerEvent(final int eventID, final boolean isOn) {
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativePowerEvent(eventID, isOn);
            }
        });
    }
    
    private static void _enableBatteryChangedEvent(boolean enable) {
        if (enable == true) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            Device.getActivity().registerReceiver(batteryChangedReceiver, filter);
        } else {
            // Unregistering a receiver that is not registered throws, so this must be reached only
            // through the flag-checking public method.
            Device.getActivity().unregisterReceiver(batteryChangedReceiver);
        }
    }
    
    private static void _enableLowPowerEvent(boolean enable) {
        if (enable == true) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            Device.getActivity().registerReceiver(lowPowerReceiver, filter);
        } else {
            Device.getActivity().unregisterReceiver(lowPowerReceiver);
        }
    }
    
    private static void _enablePowerConnectionEvent(boolean enable) {
        if (enable == true) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            Device.getActivity().registerReceiver(powerConnectedReceiver, filter);
        } else {
            Device.getActivity().unregisterReceiver(powerConnectedReceiver);
        }
    }
    
    /**
     * Sets the flag before registering; enabling twice or disabling while off does nothing.
     */
    public static void enableBatteryChangedEvent(boolean enable) {
        if (enable == true) {
            if (isBatteryChangedReg == false) {
                isBatteryChangedReg = true;
                _enableBatteryChangedEvent(true);
            }
        } else {
            if (isBatteryChangedReg == true) {
                isBatteryChangedReg = false;
                _enableBatteryChangedEvent(false);
            }
        }
    }
    
    /**
     * Same flag-guarded pattern, for the low and okay battery broadcasts.
     */
    public static void enableLowPowerEvent(boolean enable) {
        if (enable == true) {
            if (isLowPowerReg == false) {
                isLowPowerReg = true;
                _enableLowPowerEvent(true);
            }
        } else {
            if (isLowPowerReg == true) {
                isLowPowerReg = false;
                _enableLowPowerEvent(false);
            }
        }
    }
    
    /**
     * Same flag-guarded pattern, for power connect and disconnect broadcasts.
     */
    public static void enablePowerConnectionEvent(boolean enable) {
        if (enable == true) {
            if (isPowerConnectedReg == false) {
                isPowerConnectedReg = true;
                _enablePowerConnectionEvent(true);
            }
        } else {
            if (isPowerConnectedReg == true) {
                isPowerConnectedReg = false;
                _enablePowerConnectionEvent(false);
            }
        }
    }
    
    /**
     * A null receiver makes registerReceiver return the current sticky battery intent without
     * registering anything. The result is level divided by scale, e.g. 80 / 100 = 0.8.
     */
    public static float getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (float)level / scale;
    }
    
    /**
     * A full battery counts as charging; any other status, or -1 when the extra is missing, gives
     * false.
     */
    public static boolean isCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
               status == BatteryManager.BATTERY_STATUS_FULL;
    }
    
    /**
     * True only for AC or USB power; any other EXTRA_PLUGGED value, including -1 when the extra is
     * missing, gives false.
     */
    @SuppressLint("InlinedApi")
    public static boolean isPlug() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Device.getActivity().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if(status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB){
            return true;
        }
        else{
            return false;
        }
    }

    public static void init() {
    }

    public static void onPause() {
    }
    
    public static void onResume() {
    }
}
