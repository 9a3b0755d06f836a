/*
 * Checks that MySensorEventListener turns accelerometer and magnetic-field events into an
 * orientation array that follows the display's rotation. setUp registers one sensor of each kind
 * with Robolectric's sensor manager before creating the listener, then calls onResume, which the
 * first test confirms subscribes it to both. getOrientation is null until both kinds have
 * reported, and onPause drops every subscription.
 */
package fr.lorvitec.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MySensorEventListenerTest
{
	/**
	 * The expected value for a quarter turn, kept as a float to compare with the float array.
	 */
	private static final float HALF_PI = (float) (Math.PI / 2);

	private ShadowSensorManager sensors;
	private Sensor accel;
	private Sensor compass;
	private MySensorEventListener listener;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accel);
		sensors.addSensor(compass);
		listener = new MySensorEventListener(activity);
		// Without this the listener is not registered, and sendSensorEventToListeners reaches
		// nothing.
		listener.onResume();
	}

	/** Lying flat, face up, with magnetic north along the device's Y axis. */
	private void reportFlatFacingNorth()
	{
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {0, 20, -40}).build());
	}

	@Test
	public void orientationOnceBothSensorsReportedUntilPause()
	{
		assertTrue(sensors.hasListener(listener, accel));
		assertTrue(sensors.hasListener(listener, compass));

		reportFlatFacingNorth();
		// Lying flat and facing north gives all zeros. The 1e-4 margin absorbs float rounding.
		assertArrayEquals(new float[] {0, 0, 0}, listener.getOrientation(), 1e-4f);

		listener.onPause();
		// hasListener without a sensor checks every sensor, so this proves both subscriptions were
		// dropped.
		assertFalse(sensors.hasListener(listener));
	}

	@Test
	public void orientationIsNullUntilBothSensorsReported()
	{
		assertNull(listener.getOrientation());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build());
		// One sensor alone is not enough.
		assertNull(listener.getOrientation());
	}

	@Test
	public void orientationFollowsDisplayRotation()
	{
		reportFlatFacingNorth();

		// The screen's top turns with the display, away from north.
		shadowOf(listener.display).setRotation(Surface.ROTATION_90);
		assertArrayEquals(new float[] {HALF_PI, 0, 0}, listener.getOrientation(), 1e-4f);
		shadowOf(listener.display).setRotation(Surface.ROTATION_180);
		assertArrayEquals(new float[] {(float) Math.PI, 0, 0}, listener.getOrientation(), 1e-4f);
		shadowOf(listener.display).setRotation(Surface.ROTATION_270);
		// A three-quarter turn comes out as -π/2, not 3π/2.
		assertArrayEquals(new float[] {-HALF_PI, 0, 0}, listener.getOrientation(), 1e-4f);
	}
}
