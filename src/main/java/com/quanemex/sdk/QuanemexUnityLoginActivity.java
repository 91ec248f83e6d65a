/*
 * Bridge that lets a Unity game start a Quanemex login and receive the game id. setGameObject must
 * run before init, because login throws when no target GameObject is set. The success callback
 * sends the game id to that GameObject's loginCallBack method through UnitySendMessage.
 */
package com.quanemex.sdk;

import android.util.Log;

import com.quanemex.sdk.handler.QuanemexHandler;
import com.unity3d.player.UnityPlayer;

public class QuanemexUnityLoginActivity {
    private final static String TAG = "Quanemex";

    private static String clientId;
    /**
     * Target of UnitySendMessage. It keeps the first non-null name until releaseGameObject clears
     * it.
     */
    static String gameObject;

    public static void init(String serviceCode, String serviceRegion, boolean enableLog) throws Exception {
        clientId = serviceCode + serviceRegion;
        Log.i(TAG,"initialize quanemex " + clientId);
        Quanemex.initialize(UnityPlayer.currentActivity, clientId, "", serviceCode, serviceRegion);
        Quanemex.enableLogging(enableLog);
        // Quanemex is already initialized when this throws for a missing game object.
        login();
    }

    public static void setGameObject(String i_gameObject) {
        Log.i(TAG, "setGameObject: " + i_gameObject);
        // Later calls are ignored while a name is held, so switching targets needs
        // releaseGameObject first.
        if(gameObject == null){
            gameObject = i_gameObject;
        }

    }
    public static void releaseGameObject() {
        Log.i(TAG, "releaseGameObject");
        gameObject = null;
    }
    private static void login() throws Exception {
        Log.i(TAG, "Login called.");
        if(gameObject == null){
        	throw new Exception("quanemexLogin gameObject is null");
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Quanemex.quanemexLoginWithCallback(new QuanemexHandler.Callback() {
					@Override
					public void Call() {
						final Quanemex quanemex = Quanemex.getQuanemexInstance();
				        String callBackMsg = quanemex.getGameId();
				        // A null game id is sent as an empty string, so Unity always receives a
				        // string.
				        if(callBackMsg == null) {
				        	callBackMsg = "";
				        }
				        Log.i(TAG, "callBackMsg: " + callBackMsg);
				        UnityPlayer.UnitySendMessage(gameObject, "loginCallBack",  callBackMsg);
					}
				});
			}
		});
    }
}
