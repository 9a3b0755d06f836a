/*
 * Lets Unity code open a file in another app by path. The MIME type is either passed in, or looked
 * up by extension in a table that setMIME loads from a semicolon-separated list. setMIME must run
 * before the one-argument readFile, or that call only logs an error. Each path whose viewer
 * started is recorded, and clean later deletes whichever of those files still exist. Toasts are
 * posted to the UI thread of the Unity player's activity.
 */
package fr.lorvitec.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileReader
{
	/**
	 * Taken from UnityPlayer.currentActivity at construction, so the instance must be created
	 * after the Unity activity exists.
	 */
	private Activity activity;
	/**
	 * Appended on each successful launch, duplicates included; clean reads the list but does not
	 * empty it.
	 */
	private ArrayList<String> files2Clean; // temporaires à supprimer
	private MIMEList mimeCollection;
	
	public FileReader()
	{
		this.activity = UnityPlayer.currentActivity;
		this.files2Clean = new ArrayList<String>();
		this.mimeCollection = new MIMEList();
	}
	
	/**
	 * Vibrates for 5000 ms, five seconds; the app needs the VIBRATE permission.
	 */
	public void vibrate()
	{
		Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(5000);
	}
	
	/**
	 * Toasts must be built on a looper thread, so the work is posted to the activity's UI thread
	 * and the method can be called from Unity's thread. toastLenght is used as the Toast duration,
	 * e.g. Toast.LENGTH_LONG.
	 */
	public void afficheMessage (final String message, final int gravity, final int gravityOffsetX, final int gravityOffsetY, final int toastLenght)
	{
		activity.runOnUiThread (new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(activity.getApplicationContext(), message, toastLenght);
				toast.setGravity(gravity, gravityOffsetX, gravityOffsetY);
				toast.show();
			}
        });
	}
	
	/**
	 * Appends to the table rather than replacing it, so loading the same list twice duplicates
	 * entries; earlier entries win in getType.
	 */
	public void setMIME(String path)
	{
		this.mimeCollection.setMIMEFromFile(path);
	}
	
	public void readFile(String path, String mime)
	{		
		this.lancementApplication(mime, Intent.ACTION_VIEW, Intent.FLAG_GRANT_READ_URI_PERMISSION, path);
	}
	
	public void readFile(String path)
	{
		if (this.mimeCollection.MIMEList.size() == 0)
		{
			Log.e("Unity","Le fichier <mimes.lst> contenant les mimes (sense etre present dans StreamingAsset/) n'a pas pu etre utilise... Veuillez utiliser <readFile(String path, String typeMime)>");
		}
		else
		{
			// The extension is compared exactly and case-sensitively with the second field of each
			// list line.
			String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		    String mime = mimeCollection.getType(extension);
		    if (mime == null)
		    {
		    	// Dumps every known extension/type pair before the message, so the log shows what
		    	// would have matched.
		    	this.mimeCollection.PrintError("Le fichier a une extension inconnue : " + extension);
		    	// message toast
		 	    afficheMessage("Extension de fichier inconnue", Gravity.CENTER,0,0, Toast.LENGTH_LONG);
		    }
		    else
		    {
		    	this.lancementApplication(mime, Intent.ACTION_VIEW, Intent.FLAG_GRANT_READ_URI_PERMISSION, path);	    	
		    }
		}
	}
	
	
	public void lancementApplication(String mime, String action, int flags, String mediaPath)
	{		
		Intent intent = new Intent(action);
		intent.setFlags(flags);
		File media = new File(mediaPath);
		Uri uri = Uri.fromFile(media);
		intent.setDataAndType(uri, mime);
		try
		{
		  Log.i("Unity", "lauching activity...");
		  activity.startActivity(intent);
		  // Recorded after startActivity so that a failed launch leaves nothing for clean to
		  // delete.
		  this.files2Clean.add(mediaPath);
		}
		catch(ActivityNotFoundException e)
		{
		  Log.e("Unity", e.getMessage());
		  // message toast
	 	  afficheMessage("Aucune application associee au MIME : " + mime, Gravity.CENTER,0,0, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Deletes each recorded path that still exists. The result of delete is ignored, and the log
	 * line is written whatever it returns.
	 */
	public void clean()
	{
		if (files2Clean.size() == 0)
		{
			Log.i("Unity", "Pas de fichier a nettoyer.");
		}
		else
		{
			for (int i = 0; i < files2Clean.size(); i++)
			{
				File file2Clean = new File(files2Clean.get(i));
				if (file2Clean.exists())
				{
					file2Clean.delete();
					Log.i("Unity", "Suppression du fichier : " + file2Clean.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * A list of type/extension pairs searched linearly, so lookups follow the order in which the
	 * lines were loaded.
	 */
	private class MIMEList
	{
		private class MIME
		{
			public String type;
			public String extension;
			
			public MIME(String p_type, String p_extension)
			{
				this.extension = p_extension;
				this.type = p_type;
			}
		}
		
		public ArrayList<MIME> MIMEList;
		
		public MIMEList()
		{
			this.MIMEList = new ArrayList<MIME>();	
		}	
		
		public void setMIMEFromFile(String path)
		{
			// try-with-resources closes the stream; an unreadable or missing file is only logged,
			// and the table keeps what it held before.
			try (InputStream  in = new FileInputStream(path))
			{
		        InputStreamReader ips = new InputStreamReader(in);
		        BufferedReader br = new BufferedReader(ips);
		        String ligne;
				while (	(ligne=br.readLine())!=null  )
				{
					// A line without a type and an extension is skipped. Field 0 is the MIME type,
					// field 1 the extension, and any later fields are ignored.
					String[] mots = ligne.split(";");
					if (mots.length < 2)
						continue;
					// For example, the line "application/pdf;pdf" adds the type application/pdf
					// for the extension pdf.
					MIMEList.add(new MIME(mots[0], mots[1]));
					Log.i("Unity","Type MIME supporte : "+ mots[0] + "extension : " +  mots[1]);
				}
				br.close();
			}	
			catch (IOException ioe)
			{
				Log.e("Unity", ioe.getMessage());
			}
		}
		
		/**
		 * Returns the type of the first entry whose extension matches, or null when none does,
		 * which readFile reports as an unknown extension.
		 */
		public String getType(String extension)
		{
			for (int i = 0; i < MIMEList.size(); i++)
				if (extension.compareTo(this.MIMEList.get(i).extension) == 0)
					return this.MIMEList.get(i).type;
			return null;
		}
		
		public void PrintError(String customMessage)
		{
			Log.e("Unity","Liste des extensions supportees : ");
			for (int i = 0; i < MIMEList.size(); i++)
			{
				Log.e("Unity",this.MIMEList.get(i).extension + " : " + this.MIMEList.get(i).type);
			}
			Log.e("Unity",customMessage);
		}
	}
}
