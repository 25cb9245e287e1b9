// Stand-in for the Unity engine's player, which is not rebuilt here: only what the plug-in uses.
// UnitySendMessage logs what the game's object would receive, under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		Log.i( "Unity", gameObject + "." + methodName + "(" + message + ")" );
	}
}
