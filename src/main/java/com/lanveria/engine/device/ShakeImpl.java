/*
 * Delivers accelerometer readings, in multiples of g, straight to Device.nativeAccelerometerEvent
 * from a listener on its own HandlerThread, with no queue and no waiting thread.
 * startAccelerometer creates the thread and listener once. onPause and onResume unregister and
 * re-register that same listener, and stopAccelerometer tears it all down so a later start builds
 * a new one. All state is static and shared by every caller.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class ShakeImpl {
    private static SensorManager sensorManager = null;
    private static Sensor sensorDefault = null;
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
    private static SensorEventListener listener = null;
    private static int interval = 0;
    private final static int SAMPLING_US = 1000000;//us
    /**
     * Nanosecond timestamp of the first event; never reset, so it persists across stop and start.
     */
    private static long startTime = 0;

    ShakeImpl() {
    }

    private static Sensor getSensor() {
        if (sensorDefault == null) {
            sensorDefault = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return sensorDefault;
    }

    private static SensorManager getSensorManager() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) Device.getActivity().getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    static public void init() {
    }

    static public void onPause() {
        // Does nothing when no listener exists.
        if (listener != null) {
            SensorManager sensorManager = getSensorManager();
            Sensor sensor = getSensor();
            sensorManager.unregisterListener(listener, sensor);
        }
    }

    static public void onResume() {
        if (listener != null) {
            SensorManager sensorManager = getSensorManager();
            Sensor sensor = getSensor();
            sensorManager.registerListener(listener, sensor, interval, handler);
        }
    }

    static public void startAccelerometer(int rate) {
        // Updated on every call, but a listener is registered only when none exists, so a new rate
        // for a running listener takes effect at the next onResume; e.g. 60 gives 16666 µs.
        interval = SAMPLING_US/rate;
        if (listener == null) {
            handlerThread = new HandlerThread("ShakeHandler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            listener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        float x = event.values[0] / 9.81f;
                        float y = event.values[1] / 9.81f;
                        float z = event.values[2] / 9.81f;
                        if (0 == startTime) {
                            startTime = event.timestamp;
                        }
                        // Dividing nanoseconds by 1000000 gives milliseconds since the first
                        // event; e.g. 5000000 ns gives 5.0.
                        Device.nativeAccelerometerEvent(x, y, z, (event.timestamp - startTime) / 1000000.000);
                    }
                }
            };
            SensorManager sensorManager = getSensorManager();
            Sensor sensor = getSensor();
            sensorManager.registerListener(listener, sensor, interval, handler);
        }
    }

    static public void stopAccelerometer() {
        if (listener != null) {
            SensorManager sensorManager = getSensorManager();
            Sensor sensor = getSensor();
            sensorManager.unregisterListener(listener, sensor);
            listener = null;
            // Ends the looper thread; nulling the fields lets the next startAccelerometer create
            // fresh ones.
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }

}
