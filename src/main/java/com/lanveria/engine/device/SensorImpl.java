/*
 * Streams accelerometer readings, in multiples of g, to native code on the thread that calls
 * catchAccelerometer, which then blocks in a loop until the capture is released. A listener on a
 * private HandlerThread converts each event, turns x and y to follow the display rotation, and
 * queues it under the syncThread lock. The blocked loop drains that queue into
 * nativeAccelerometerEvent. onPause, onResume and releaseAccelerometer, called from other threads,
 * post requests through the shared ask* flags and wait until the loop reports the matching is*
 * state. All state is static, so only one capture runs at a time, tracked by threadId.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;

class SensorImpl {
    /**
     * Filled lazily by getSensorManager and getSensor and then kept for every later capture.
     */
    private static SensorManager sensorManager = null;
    private static Sensor sensorDefault = null;
    /**
     * Sampling period in microseconds handed to registerListener, recomputed from the rate on each
     * capture.
     */
    private static int interval = 0;
    private static final int SAMPLING_US = 1000000;//us
    /**
     * Sensor timestamp in nanoseconds of the first event ever seen; init does not reset it, so
     * later captures keep measuring from that first event.
     */
    private static long startTime = 0;
    /**
     * Id of the thread blocked in the capture loop, or 0 when none runs; volatile because other
     * threads read it without holding syncThread.
     */
    private volatile static long threadId = 0;
    private static Object syncThread = new Object();
    /**
     * Guarded by syncThread: ask* flags are set by requesting threads, is* flags by the loop once
     * it has acted, and hasData marks a non-empty queue.
     */
    private static boolean hasData = false;
    private static boolean askExit = false;
    private static boolean askThreadExit = false;
    private static boolean isThreadExit = false;
    private static boolean askThreadPause = false;
    private static boolean isThreadPause = false;

    static public void catchAccelerometer(int rate) {
        if (!Device.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ||
                threadId > 0) // already catch
            return;
        Log.e("Sensor " + Thread.currentThread().getName(), "catchAccelerometer start");
        init();
        // Records the caller as the loop thread; from here until this method returns, that thread
        // stays inside the loop below.
        threadId = Thread.currentThread().getId();
        // rate is events per second and must be non-zero; e.g. 50 gives 1000000/50 = 20000 µs.
        interval = SAMPLING_US/rate;
        // Sensor callbacks run on this separate looper thread, so they still arrive while the
        // calling thread is blocked in the loop.
        final HandlerThread handlerThread = new HandlerThread("SensorHandler");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        // Queue shared by the listener thread and the loop; touched only while holding syncThread.
        final ArrayList<AccelerometerData> accData = new ArrayList<>();
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Converts m/s² to multiples of standard gravity; e.g. 9.81 becomes 1.0.
                    float x = event.values[0] / 9.81f;
                    float y = event.values[1] / 9.81f;
                    float z = event.values[2] / 9.81f;
                    if (0 == startTime) {
                        startTime = event.timestamp;
                    }
                    // Nanoseconds since the first event, expressed in seconds; e.g. 250000000 ns
                    // later gives 0.25.
                    double timestamp = (event.timestamp - startTime) / 1000000000.0; //s
                    int sensorRotation = ((WindowManager) Device.getActivity().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    // Swaps and negates x and y by the display's rotation away from ROTATION_0,
                    // so values follow the screen axes instead of the device's natural axes.
                    if (sensorRotation == Surface.ROTATION_90) {
                        // For ROTATION_90, x=0.5 and y=0.2 become x=-0.2 and y=0.5.
                        float tmp = x;
                        x = -y;
                        y = tmp;
                    } else if (sensorRotation == Surface.ROTATION_270) {
                        float tmp = x;
                        x = y;
                        y = -tmp;
                    } else if (sensorRotation == Surface.ROTATION_180) {
                        x = -x;
                        y = -y;
                    }
                    AccelerometerData accelerometerData = new AccelerometerData();
                    accelerometerData.x = x;
                    accelerometerData.y = y;
                    accelerometerData.z = z;
                    accelerometerData.timestamp = timestamp;
                    // Wakes the loop, which may be waiting in syncThread.wait().
                    synchronized (syncThread) {
                        accData.add(accelerometerData);
                        hasData = true;
                        syncThread.notifyAll();
                    }
                }
            }
        };
        SensorManager sensorManager = getSensorManager();
        Sensor sensor = getSensor();
        // Resume re-registers with these same listener, sensor, interval and handler.
        sensorManager.registerListener(listener, sensor, interval, handler);
        while (true) {
            synchronized (syncThread) {
                try {
                    // Wakes on new data and on pause, resume or exit requests; every flag is
                    // checked after each wake. It waits only while nothing is pending, so a
                    // request made while the loop was busy is not missed.
                    if (!hasData && !askThreadExit && askThreadPause == isThreadPause)
                        syncThread.wait();
                } catch (InterruptedException e) { }
                // Exit request from releaseAccelerometer on another thread; it is checked before
                // pause and data, so queued events not yet drained are not passed on.
                if (askThreadExit) {
                    askThreadExit = false;
                    isThreadExit = true;
                    Log.e("Sensor " + Thread.currentThread().getName(), "exit2");
                    sensorManager.unregisterListener(listener);
                    // quitSafely exists only from API level 18.
                    if (Build.VERSION.SDK_INT >= 18 && handlerThread.isAlive())
                        handlerThread.quitSafely();
                    // Wakes the releasing thread, which waits for isThreadExit.
                    syncThread.notifyAll();
                    break;
                }
                // A mismatch means onPause or onResume asked for a change; unregistering stops new
                // events while paused, and the notify below lets the waiting caller return.
                if (askThreadPause != isThreadPause) {
                    isThreadPause = askThreadPause;
                    if (isThreadPause) {
                        Log.e("Sensor " + Thread.currentThread().getName(), "pause");
                        sensorManager.unregisterListener(listener);
                    } else {
                        Log.e("Sensor " + Thread.currentThread().getName(), "resume");
                        sensorManager.registerListener(listener, sensor, interval, handler);
                    }
                    syncThread.notifyAll();
                }
                if (hasData) {
                    // nativeAccelerometerEvent runs while this thread holds syncThread, so the
                    // listener thread blocks on its next add until the whole batch has been passed
                    // on.
                    for (int i = 0; i < accData.size(); ++ i) {
                        AccelerometerData accelerometerData = accData.get(i);
                        nativeAccelerometerEvent(accelerometerData.x, accelerometerData.y,
                                accelerometerData.z, accelerometerData.timestamp);
                    }
                    accData.clear();
                    hasData = false;
                    // Set only when releaseAccelerometer runs on this thread, which can happen
                    // only from inside nativeAccelerometerEvent above; the loop then stops right
                    // after the current batch.
                    if (askExit) {
                        Log.e("Sensor " + Thread.currentThread().getName(), "exit");
                        sensorManager.unregisterListener(listener);
                        if (Build.VERSION.SDK_INT >= 18 && handlerThread.isAlive())
                            handlerThread.quitSafely();
                        break;
                    } else {
                        syncThread.notifyAll();
                    }
                }
            }
        }
        // Marks that no capture runs, letting a later catchAccelerometer start again.
        threadId = 0;
        Log.e("Sensor " + Thread.currentThread().getName(), "catchAccelerometer stop");
    }

    /**
     * Needs Device.getActivity() on the first call, through getSensorManager.
     */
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

    /**
     * Clears threadId and every request and state flag before a new capture.
     */
    static public void init() {
        threadId = 0;
        hasData = false;
        askExit = false;
        askThreadExit = false;
        isThreadExit = false;
        askThreadPause = false;
        isThreadPause = false;
    }

    native static void nativeAccelerometerEvent(float x, float y, float z, double timestamp);

    /**
     * Asks the loop to unregister and blocks until it has; does nothing when no capture runs. It
     * must come from a thread other than the loop, since it waits for the loop to act.
     */
    static public void onPause() {
        if (threadId > 0) {
            Log.e("Sensor " + Thread.currentThread().getName(), "onPause begin");
            synchronized (syncThread) {
                askThreadPause = true;
                syncThread.notifyAll();
                while (!isThreadPause) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and keeps waiting, so the call still returns
                        // only after the loop has paused.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            Log.e("Sensor " + Thread.currentThread().getName(), "onPause end");
        }
    }

    static public void onResume() {
        if (threadId > 0) {
            Log.e("Sensor " + Thread.currentThread().getName(), "onResume begin");
            synchronized (syncThread) {
                askThreadPause = false;
                // Forcing isThreadPause true makes it differ from askThreadPause, so the loop
                // re-registers even if it was not paused; the wait below ends when the loop sets
                // it back to false.
                isThreadPause = true;
                syncThread.notifyAll();
                while (isThreadPause) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            Log.e("Sensor " + Thread.currentThread().getName(), "onResume end");
        }
    }

    static public void releaseAccelerometer() {
        if (0 == threadId) // not catch
            return;
        Log.e("Sensor " + Thread.currentThread().getName(), "releaseAccelerometer begin");
        // On another thread, this posts an exit request and waits for the loop to unregister. On
        // the loop's own thread it cannot wait, so it only sets askExit for the loop to see after
        // the current batch.
        if (Thread.currentThread().getId() != threadId) {
            synchronized (syncThread) {
                askThreadExit = true;
                syncThread.notifyAll();
                while (!isThreadExit) {
                    try {
                        syncThread.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            askExit = true;
        }
        Log.e("Sensor " + Thread.currentThread().getName(), "releaseAccelerometer end");
    }
}
