/*
 * Checks that RunnableWebViewClient and RunnableOnClickListener hand each callback's arguments
 * through m_Parameters to a runnable set beforehand, and read a boolean result back from slot 0.
 * Without a runnable, URL loading is reported to Unity under the name given to the client and is
 * not overridden, and key events are not overridden. SSL errors, HTTP authentication and form
 * resubmission are cancelled. Each test starts from a new activity and a WebView holding a new
 * client.
 */
package fr.lorvitec.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunnableClientsTest
{
	private Activity activity;
	private WebView webView;
	private RunnableWebViewClient client;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		webView.setWebViewClient(new RunnableWebViewClient("Navigateur"));
		// Takes the client back from the WebView's shadow, so the tests drive the instance the
		// WebView actually holds.
		client = (RunnableWebViewClient) shadowOf(webView).getWebViewClient();
	}

	@Test
	public void webViewCallbackRunsRunnableWithItsArguments()
	{
		// The one-element array lets the lambda record the parameters, since a captured local must
		// be effectively final.
		final Object[][] seen = new Object[1][];
		client.setonPageFinished(() -> seen[0] = client.m_Parameters);

		client.onPageFinished(webView, "https://example.org/");

		// Slot 0 is left null for the runnable's result, slot 1 holds the view and slot 2 the URL.
		assertNull(seen[0][0]);
		assertSame(webView, seen[0][1]);
		assertEquals("https://example.org/", seen[0][2]);
	}

	@Test
	public void shouldOverrideReturnsRunnableResult()
	{
		// The runnable writes its answer into slot 0 and the return value follows it: true for the
		// /stop URL, false for any other.
		client.setshouldOverrideUrlLoading(() -> client.m_Parameters[0] = "https://example.org/stop".equals(client.m_Parameters[2]));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/stop"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/go"));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no runnable set, the key event is not overridden.
		assertFalse(client.shouldOverrideKeyEvent(webView, back));
		client.setshouldOverrideKeyEvent(() -> client.m_Parameters[0] = client.m_Parameters[2] == back);
		assertTrue(client.shouldOverrideKeyEvent(webView, back));
	}

	@Test
	public void shouldOverrideUrlLoadingWithoutRunnableSendsUrlToUnity()
	{
		// Without a runnable, the URL goes to UnitySendMessage under "Navigateur" and loading is
		// not overridden. UnityPlayer logs the call under the "Unity" tag.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));

		assertTrue(ShadowLog.getLogsForTag("Unity").stream()
				.anyMatch(l -> l.msg.equals("Navigateur.shouldOverrideUrlLoading(https://example.org/)")));
	}

	@Test
	public void requestsWithoutRunnableAreCancelled()
	{
		final boolean[] cancelled = new boolean[3];
		// Each handler records its own cancel call in its slot of cancelled.
		client.onReceivedSslError(webView, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } },
				null);
		client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() { @Override public void cancel() { cancelled[1] = true; } },
				"example.org", "zone");
		Handler handler = new Handler(Looper.getMainLooper());
		// The first message is the one sent when the form is not resubmitted, and its callback
		// marks the cancel. Sending the second, the resubmission, fails the test.
		client.onFormResubmission(webView, Message.obtain(handler, () -> cancelled[2] = true), Message.obtain(handler, () -> fail()));
		// The callbacks run only when the main looper handles the sent message, so the looper is
		// drained before the check.
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(new boolean[] { true, true, true }, cancelled);
	}

	@Test
	public void clickRunsRunnableWithView()
	{
		RunnableOnClickListener listener = new RunnableOnClickListener();
		final Object[][] seen = new Object[1][];
		listener.setRunClick(() -> seen[0] = listener.m_Parameters);
		Button button = new Button(activity);
		button.setOnClickListener(listener);

		button.performClick();

		// Slot 1 holds the clicked view.
		assertSame(button, seen[0][1]);
	}
}
