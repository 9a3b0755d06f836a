/*
 * Stand-in for Unity's player, the host engine that loads this plug-in; it is not rebuilt here.
 * It holds only the two members the plug-in uses. In a game Unity's own class takes its place,
 * and the jar that the build makes leaves this one out.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/** The activity that Unity runs in; the host sets it before any script calls the plug-in. */
	public static Activity currentActivity;

	/** Unity hands message to methodName on the named GameObject; this stand-in only logs it. */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
