/*
 * Checks FileReader against a Robolectric activity. It covers toasts, a five-second vibration, and
 * opening files with an ACTION_VIEW intent whose type comes from a loaded MIME list or is given
 * outright. It also covers the errors when no type or no app is found, and clean deleting what was
 * opened. setUp builds a fresh activity for each test and publishes it as
 * UnityPlayer.currentActivity before creating the reader, the order the Unity host keeps. Errors
 * are read from the "Unity" log tag and toasts through ShadowToast.
 */
package fr.lorvitec.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileReaderTest
{
	/**
	 * Gives each test an empty directory that is removed afterwards. newFile throws if the name
	 * already exists, so write can take each name only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private FileReader reader;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		reader = new FileReader();
	}

	private File write(String name, String content) throws IOException
	{
		File file = folder.newFile(name);
		try (FileWriter out = new FileWriter(file))
		{
			out.write(content);
		}
		return file;
	}

	private File loadList() throws IOException
	{
		// Besides two good lines, the list holds a third field, blank lines and a line with no
		// ";". The tests still expect pdf and txt to resolve, so these lines must not stop the
		// load.
		File list = write("mimes.lst", "application/pdf;pdf;ignored\n\nsans-extension\ntext/plain;txt\n\n");
		reader.setMIME(list.getPath());
		return list;
	}

	private boolean errorLogged(String text)
	{
		// Matches a substring of any message logged under the "Unity" tag, the tag UnityPlayer's
		// logging also uses.
		return ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void afficheMessageShowsToast()
	{
		reader.afficheMessage("Bonjour", Gravity.TOP, 10, 20, Toast.LENGTH_SHORT);

		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.TOP, toast.getGravity());
		assertEquals(10, toast.getXOffset());
		assertEquals(20, toast.getYOffset());
		assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
	}

	@Test
	public void vibrateFiveSeconds()
	{
		reader.vibrate();

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(5000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void readFileOpensEachListedTypeByExtension() throws IOException
	{
		loadList();
		File pdf = write("doc.pdf", "%PDF");
		File txt = write("notes.txt", "texte");

		reader.readFile(pdf.getPath());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(pdf), intent.getData());
		assertEquals("application/pdf", intent.getType());
		// The whole flags value is compared, so the intent must carry this flag and no other.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

		reader.readFile(txt.getPath());
		assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void readFileOpensNothingWithoutListOrForUnlistedExtension() throws IOException
	{
		File doc = write("image.png", "png");

		// No list is loaded yet, so the call only logs an error naming readFile(String path,
		// String typeMime) and shows no toast.
		reader.readFile(doc.getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(errorLogged("readFile(String path, String typeMime)"));
		assertNull(ShadowToast.getLatestToast());

		loadList();
		// The list is now loaded but has no png entry. The error log lists the known pairs, for
		// example "txt : text/plain", and a toast reports the unknown extension.
		reader.readFile(doc.getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(errorLogged("txt : text/plain"));
		assertEquals("Extension de fichier inconnue", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readFileWithMimeOpensThatTypeOrTellsNoAppHandlesIt() throws IOException
	{
		File doc = write("plan.dwg", "dwg");

		// The given type is used as is, even one that no list names.
		reader.readFile(doc.getPath(), "image/vnd.dwg");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(doc), intent.getData());
		assertEquals("image/vnd.dwg", intent.getType());

		// Makes startActivity fail when no installed activity resolves the intent, as on a phone
		// with no matching app. lancementApplication then shows a toast naming the type instead of
		// starting anything.
		shadowOf(activity.getApplication()).checkActivities(true);
		reader.lancementApplication("image/vnd.dwg", Intent.ACTION_VIEW, 0, doc.getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Aucune application associee au MIME : image/vnd.dwg", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cleanDeletesOnlyFilesHandedOn() throws IOException
	{
		// With nothing opened yet, clean only logs that there is nothing to clean.
		reader.clean();
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("Pas de fichier a nettoyer.")));

		File list = loadList();
		File pdf = write("doc.pdf", "%PDF");
		File other = write("autre.bin", "bin");
		File kept = write("garde.txt", "texte");
		// One file is opened through the list and one through an explicit type. garde.txt and the
		// list are never handed on, so they must survive.
		reader.readFile(pdf.getPath());
		reader.readFile(other.getPath(), "application/octet-stream");

		reader.clean();

		assertFalse(pdf.exists());
		assertFalse(other.exists());
		assertTrue(kept.exists());
		assertTrue(list.exists());
	}
}
