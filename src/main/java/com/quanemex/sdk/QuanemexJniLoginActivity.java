/*
 * Bridge that lets native code start a login and be called back when it finishes. login derives
 * the client id, initializes Quanemex with an empty secret, applies the logging choice and posts
 * the login to the UI thread. A successful login calls the native method unless QuanemexCore's
 * state is ERROR.
 */
package com.quanemex.sdk;

import android.app.Activity;

import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.state.QuanemexState;

public class QuanemexJniLoginActivity {
    private final static String TAG = "Quanemex";

    private static String clientId;

    public static void login(final Activity activity, final String serviceCode, final String serviceRegion, boolean enableLog) {
        // The client id is the two strings joined, for example "svc" and "kr" give "svckr".
        clientId = serviceCode + serviceRegion;
        QuanemexLog.i(TAG,"[Quanemex] initialize quanemex " + clientId);
        Quanemex.initialize(activity, clientId, "", serviceCode, serviceRegion);
        // Must follow initialize, which turns logging off.
        Quanemex.enableLogging(enableLog);
        QuanemexLog.i(TAG, "[Quanemex] Login called.");
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        Quanemex.quanemexLoginWithCallback(new QuanemexHandler.Callback() {
					@Override
					public void Call() {
						QuanemexLog.i(TAG, "[Quanemex] Login callBackMsg");
						// An ERROR state skips the native call, so native code gets no signal for
						// that outcome.
						if(QuanemexCore.getInstance().getState() != QuanemexState.ERROR){
							QuanemexJniLoginActivity.quanemexLoginCallBack();
						}
					}
				});
			}
		});
    }
    
    /**
     * Implemented in a loaded native library, or the JVM throws UnsatisfiedLinkError when it is
     * first called.
     */
    native static void quanemexLoginCallBack();
}
