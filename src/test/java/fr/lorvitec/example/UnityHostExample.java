/*
 * Plays a Unity game's side of the plug-in on a Robolectric activity and prints what each call
 * gives back instead of asserting it. One run goes through FileReader (opening files from a MIME
 * list or an explicit type, a toast, vibration, clean-up), then MySensorEventListener fed with
 * fake sensor events, then the WebView client and the click listener, whose runnables print what
 * the callbacks pass in. UnityPlayer.currentActivity and the log stream are set first because
 * every later step goes through that activity and prints to System.out.
 */
package fr.lorvitec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import fr.lorvitec.reader.FileReader;
import fr.lorvitec.sensors.MySensorEventListener;
import fr.lorvitec.unityplugin.RunnableOnClickListener;
import fr.lorvitec.unityplugin.RunnableWebChromeClient;
import fr.lorvitec.unityplugin.RunnableWebViewClient;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does what a Unity game's C# scripts do with the plug-in, on Robolectric's phone, and prints what
 * each call gives back. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// Unity's player sets its activity before any script runs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Sends android.util.Log output to standard output, so what UnityPlayer.UnitySendMessage
		// logs under the "Unity" tag appears next to the printed results.
		ShadowLog.stream = System.out;

		// Each line of mimes.lst is "type;extension". photo.png has no entry, so reading it by
		// extension alone is expected to open nothing.
		File folder = Files.createTempDirectory("unity").toFile();
		File list = new File(folder, "mimes.lst");
		Files.writeString(list.toPath(), "application/pdf;pdf\ntext/plain;txt\n");
		File pdf = new File(folder, "manuel.pdf");
		File txt = new File(folder, "notes.txt");
		File png = new File(folder, "photo.png");
		for (File file : new File[] {pdf, txt, png})
			Files.writeString(file.toPath(), file.getName());

		FileReader reader = new FileReader();
		reader.setMIME(list.getPath());
		for (File file : new File[] {pdf, txt, png})
		{
			// getNextStartedActivity returns null when the call started nothing. The toast text is
			// the latest one shown so far, so for a file that raises no toast it can be left over
			// from an earlier file.
			reader.readFile(file.getPath());
			System.out.println("readFile(" + file.getName() + ") -> " + shadowOf(activity).getNextStartedActivity()
					+ ", toast: " + ShadowToast.getTextOfLatestToast());
		}
		// With an explicit type the list is not consulted, so photo.png opens as image/png even
		// though mimes.lst has no png line.
		reader.readFile(png.getPath(), "image/png");
		System.out.println("readFile(photo.png, image/png) -> " + shadowOf(activity).getNextStartedActivity());
		reader.afficheMessage("Bienvenue", Gravity.BOTTOM, 0, 100, Toast.LENGTH_SHORT);
		System.out.println("afficheMessage -> toast: " + ShadowToast.getTextOfLatestToast());
		reader.vibrate();
		System.out.println("vibrate -> " + shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() + " ms");
		// As in FileReaderTest, clean is expected to delete the files handed to a viewer and keep
		// mimes.lst, which was only read.
		reader.clean();
		System.out.println("clean -> manuel.pdf " + pdf.exists() + ", notes.txt " + txt.exists()
				+ ", photo.png " + png.exists() + ", mimes.lst " + list.exists());

		// The phone's sensors, then the calls a script makes through JNI, which ignores Java access.
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accel);
		sensors.addSensor(compass);
		MySensorEventListener orientation = new MySensorEventListener(activity);
		// call uses reflection with setAccessible, so it reaches onResume and onPause from outside
		// their package whatever their Java access.
		call(orientation, "onResume");
		// getOrientation stays null until both the accelerometer and the magnetic sensor have
		// reported, so both events are sent before the print.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 4.9f, 8.5f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {10, 20, -40}).build());
		System.out.println("getOrientation -> " + Arrays.toString(orientation.getOrientation()));
		call(orientation, "onPause");
		// Expected false, because onPause unregisters the listener from every sensor.
		System.out.println("onPause -> still listening: " + sensors.hasListener(orientation));

		WebView webView = new WebView(activity);
		// This name is the GameObject used when a callback with no runnable falls back to
		// UnitySendMessage.
		RunnableWebViewClient client = new RunnableWebViewClient("Navigateur");
		// Slot 2 of m_Parameters holds the URL the callback received.
		client.setonPageFinished(() -> System.out.println("onPageFinished -> " + client.m_Parameters[2]));
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new RunnableWebChromeClient());
		client.onPageFinished(webView, "https://example.org/");
		// No runnable is set for this callback, so it logs
		// "Navigateur.shouldOverrideUrlLoading(...)" through UnityPlayer and prints false.
		System.out.println("shouldOverrideUrlLoading -> " + client.shouldOverrideUrlLoading(webView, "https://example.org/suite"));

		Button button = new Button(activity);
		RunnableOnClickListener click = new RunnableOnClickListener();
		// Slot 1 of m_Parameters holds the clicked view.
		click.setRunClick(() -> System.out.println("onClick -> " + click.m_Parameters[1]));
		button.setOnClickListener(click);
		button.performClick();
	}

	/**
	 * Looks up a no-argument method declared on the target's own class, because getDeclaredMethod
	 * skips inherited ones. A missing name throws NoSuchMethodException, and an exception thrown
	 * inside the method comes back wrapped in InvocationTargetException.
	 */
	private static void call(Object target, String name) throws Exception
	{
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(target);
	}
}
