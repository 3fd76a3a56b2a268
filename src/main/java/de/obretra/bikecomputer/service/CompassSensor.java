/*
 * Checks whether the device has both a magnetic field sensor and an accelerometer, which the
 * compass needs; a missing sensor service counts as no compass.
 */
package de.obretra.bikecomputer.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * the device's compass: the magnetic field sensor together with the accelerometer
 */
public class CompassSensor {

	public final SensorManager sensorManager;

	public CompassSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean isAvailable() {
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
}
