/*
 * Singleton sensor listener that turns the cumulative step counter into steps since enabling and
 * sends them to native code on the render thread, sharing the baseline mStepNumOld with Device.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;

class StepCounterListener implements SensorEventListener {

	private StepCounterListener() {
		// this is a singleton class
	}
	
	static private SensorEventListener mInstance = new StepCounterListener(); 
	
	public static SensorEventListener instance() {
		return mInstance;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {// nothing to do
	}

	@SuppressLint("NewApi") @Override
	public void onSensorChanged(SensorEvent event) {
		
		// Events are dropped below API 20.
		if (Build.VERSION.SDK_INT < 20) {
			return;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			
			// The first event sets the baseline one below its reading, so it reports 1; with
			// readings 5000 then 5003 the baseline is 4999 and the reports are 1 then 4.
			if (Device.mStepNumOld == 0){
				
				Device.mStepNumOld = (int) (event.values[0]) -1;
			}
			final int steps = (int) (event.values[0] - Device.mStepNumOld);

			Device.getInstance().runOnRenderThread(new Runnable() {
				
				@Override
				public void run() {

					Device.nativeStepCounterEvent(steps);

				}
			});
				
		}//TYPE_STEP_COUNTER
		
	}

	
}
