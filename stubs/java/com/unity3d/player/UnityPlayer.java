/*
 * Stand-in for the Unity engine's player class (the Unity engine is not rebuilt here): it holds
 * the current activity and keeps, and logs, each message a plug-in sends to a game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as "gameObject/method/message". */
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
		sentMessages.add(gameObject + "/" + method + "/" + message);
	}
}
