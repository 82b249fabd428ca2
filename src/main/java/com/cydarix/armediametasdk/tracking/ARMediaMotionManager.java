package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the device's rotation-vector sensor and keeps the latest rotation as a 4x4 matrix.
 * The motion sibling of ARMediaLocationManager.
 */
public class ARMediaMotionManager implements SensorEventListener
{
	private SensorManager mSensorManager;

	private float[] rotation_matrix;

	public ARMediaMotionManager(Activity act)
	{
		mSensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		rotation_matrix = new float[16];
		// Identity until the first sensor event.
		rotation_matrix[0] = rotation_matrix[5] = rotation_matrix[10] = rotation_matrix[15] = 1.0f;
	}

	public float[] getRotationMatrix()
	{
		return rotation_matrix;
	}

	/**
	 * Earlier registrations are removed first, so repeated calls do not double-register.
	 */
	public void registerSensors()
	{
		unregisterSensors();
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void unregisterSensors()
	{
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			float[] matrix = new float[16];
			SensorManager.getRotationMatrixFromVector(matrix, event.values);
			rotation_matrix = matrix;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}
}
