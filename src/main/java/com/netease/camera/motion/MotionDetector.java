/*
 * Watches accelerometer readings and calls onStill once the device settles after moving. Each
 * reading is cut to whole numbers and compared with the last; a jump over 1.8 marks motion, and
 * calm lasting over 500 ms afterwards fires the callback once.
 */
package com.netease.camera.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

public final class MotionDetector implements SensorEventListener{
	
	public interface MotionListener{
		
		void onStill();
	}
	
	SensorManager sensorManager;
	Sensor accelerometer;
	private int lastX;
	private int lastY;
	private int lastZ;
	private long lastMotionTime = 0;
	Calendar calendar;
	private boolean paused = false;
	private boolean waitingForStill = false;
	boolean running = false;
	private int mode = 1;
	/**
	 * 0 means no baseline reading, 1 calm, 2 moved at the last reading.
	 */
	private int state = 0;
	MotionListener listener;
	
	public MotionDetector(Context context){
		this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null) {
			return;
		}

		if (paused) {
			reset();
			return;
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int x = (int) event.values[0];
			int y = (int) event.values[1];
			int z = (int) event.values[2];

			calendar = Calendar.getInstance();
			long currentTime = calendar.getTimeInMillis();
			if (state != 0) {

				// Squared distance between readings; e.g. a change of (1,1,1) gives 3, root about
				// 1.73, still calm, while (2,0,0) gives 2, motion.
				int value = Math.abs(lastX - x) * Math.abs(lastX - x) + Math.abs(lastY - y) * Math.abs(lastY - y)
						+ Math.abs(lastZ - z) * Math.abs(lastZ - z);
				double diff = Math.sqrt(value);

				if (diff > 1.8f) {
					state = 2;
				} else {
					// The first calm reading after motion starts the timer.
					if (state == 2) {
						lastMotionTime = currentTime;
						waitingForStill = true;
					}
					if (waitingForStill && (currentTime - lastMotionTime) > 500 && !paused) {
						waitingForStill = false;
						if (listener != null)
							listener.onStill();
					}
					state = 1;
				}
			} else {
				// With nothing to compare yet, this reading only becomes the baseline.
				lastMotionTime = currentTime;
				state = 1;
			}

			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}
	
	void reset() {
		state = 0;
		waitingForStill = false;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

}
