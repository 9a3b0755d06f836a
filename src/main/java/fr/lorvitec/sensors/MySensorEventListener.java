/*
 * Keeps the latest accelerometer and magnetometer readings and turns them on demand into azimuth,
 * pitch and roll that are corrected for the current screen rotation. The class is not an Activity,
 * so its owner must call onResume to start receiving events and onPause to stop. Until both
 * sensors have reported, getOrientation returns null.
 */
package fr.lorvitec.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class MySensorEventListener implements SensorEventListener 
{
	private final SensorManager sensMan;
	private final Sensor accel;
	private final Sensor compass;
	final Display display;
	private float[] gravity;
	private float[] geomagnetic;
	/**
	 * Output buffer reused by every call, so the array returned by getOrientation is overwritten
	 * by the next successful call.
	 */
	private final float[] orientation = new float[3];
	/**
	 * 3x3 rotation matrix stored row by row in 9 floats, filled by getRotationMatrix.
	 */
	private final float[] R = new float[9];
	/**
	 * Null, so getRotationMatrix skips computing the inclination matrix.
	 */
	private final float[] I = null;

	public MySensorEventListener (Context context)
	{
		WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		this.display = winMan.getDefaultDisplay();

		sensMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// Get the default sensors for accelerometer and magnetic field
		accel = sensMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		compass = sensMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// A missing sensor is only logged; its field stays null and getOrientation then keeps
		// returning null.
		if (accel == null)
			Log.e("", "Pas d'accelerometre");
		if (compass == null)
			Log.e("", "Pas de Compas");

	}

	/**
	 * SENSOR_DELAY_GAME sets the event rate; both sensors report to the same onSensorChanged.
	 */
	protected void onResume() {
		// Register this class as a listener for the accelerometer and magnetic field sensors
		sensMan.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
		sensMan.registerListener(this, compass, SensorManager.SENSOR_DELAY_GAME);
	}

	protected void onPause() {
		// Unregister the listener
		sensMan.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent evt) 
	{
		// Events are told apart by identity with the two default sensors. Values are cloned
		// because the framework may reuse the event and its array after the callback.
		if(evt.sensor == accel) 
		{
			// Handle the events for the accelerometer
			gravity = evt.values.clone();
		} 
		else if (evt.sensor == compass) 
		{
			geomagnetic = evt.values.clone();
		}
	}


	/**
	 * Returns radians in the order azimuth, pitch, roll, or null when a reading is missing, when
	 * getRotationMatrix fails (for example near free fall), or when remapping fails.
	 */
	public float[] getOrientation() 
	{
		float[] rotation = null;
		// Recherche d'orientation
		if(gravity != null && geomagnetic != null) 
		{
			if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) 
			{
				boolean remap = false;
				float[] temp = new float[9];
				// Remaps the device axes onto the screen's axes. For ROTATION_90 the screen's x
				// axis is the device's y axis, and its y axis is the device's minus x.
				switch(this.display.getRotation()) 
				{
				case Surface.ROTATION_0:
					remap = SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, temp);
					break;
				case Surface.ROTATION_90:
					remap = SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, temp);
					break;
				case Surface.ROTATION_180:
					remap = SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, temp);
					break;
				case Surface.ROTATION_270:
					remap = SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, temp);
					break;
				}
				// An unmatched rotation value leaves remap false, so rotation stays null.
				if (remap)
					rotation = SensorManager.getOrientation(temp, this.orientation);
			}
		}
		return rotation;
	}
}
