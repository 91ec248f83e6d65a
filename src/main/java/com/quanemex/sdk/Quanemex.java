/*
 * Static entry point to the SDK that hands almost every call to the QuanemexCore singleton.
 * initialize must run first: it builds the single Quanemex instance, whose constructor starts
 * QuanemexCore.requestQuanemex, and only then does getQuanemexInstance return non-null for the
 * instance getters. The login methods pass QuanemexCore a listener. On success it may send a login
 * notification and then runs the caller's callback. On error it stores the response text in the
 * static error string that getErrorMessage returns.
 */
package com.quanemex.sdk;

import android.app.Activity;

import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.login.QuanemexLoginDialog;
import com.quanemex.sdk.notice.RegistrationIntentService;
import com.quanemex.sdk.state.QuanemexState;
import com.quanemex.sdk.util.QuanemexUtil;

import java.util.List;
import java.util.Map;

/**
 * This singleton class controls access to the Quanemex SDK.
 *
 */
public final class Quanemex {

    private static final String TAG = "Quanemex";
    /**
     * Replaced on every initialize call. The instance methods below are reachable only through
     * this reference.
     */
    private static Quanemex quanemexInstance = null;
    /**
     * Written only by setErrorMessage, so it keeps the last error text until the next error
     * replaces it.
     */
    private static String error = "";
    /*
     * flag use to tell if Quanemex has been initialized
     */
    public static boolean initialized = false;

	public static void enableLogging(boolean enable) {
		QuanemexLog.enableLogging(enable);
	}
    //constructor
    private Quanemex(Activity activity, String i_clientId, String i_clientSecret, String i_serviceCode, String i_serviceRegion) {
        QuanemexCore.requestQuanemex(activity, i_clientId, i_clientSecret, i_serviceCode, i_serviceRegion);
    }

    /*
     * initial Quanemex with i_clientId and i_clientSecret
     */
    public static void initialize(Activity activity, String i_clientId, String i_clientSecret, String i_serviceCode, String i_serviceRegion) {
        // Process-wide JVM property, set before requestQuanemex so any network work it starts sees
        // it.
        System.setProperty("java.net.preferIPv4Stack" , "true");
        // Logging stays off until the caller enables it.
		QuanemexLog.enableLogging(false);		
        QuanemexLog.i(TAG, "----------------------------------------");
        // The secret is logged as a fixed mask, so it never reaches the log.
        QuanemexLog.i(TAG, String.format("[Quanemex] initilize with clientId=%1$s, clientSecret=%2$s, serviceCode=%3$s, serviceRegion=%4$s", i_clientId, "****", i_serviceCode, i_serviceRegion));
        QuanemexLog.i(TAG, "----------------------------------------");
        quanemexInstance = new Quanemex(activity, i_clientId, i_clientSecret, i_serviceCode, i_serviceRegion);
        // Set only after the constructor returns, so the flag stays false if requestQuanemex
        // throws.
        initialized = true;
    }

    /*
     * Note: call this method after initialize Quanemex
     */
    public static Quanemex getQuanemexInstance() {
        // Only logs. The null is still returned, so callers of the instance getters get a
        // NullPointerException if initialize has not run.
        if (quanemexInstance == null) {
            QuanemexLog.e(TAG, "----------------------------------------");
            QuanemexLog.e(TAG, "[Quanemex] ERROR -- call Quanemex before any other Quanemex methods");
            QuanemexLog.e(TAG, "----------------------------------------");
        }
        return quanemexInstance;
    }
    /*
     * call quanemex methodjoymobeeLogin() to login with quanemex
     */

    public static void quanemexLogin() {
        // Uses a null callback, so a successful response only triggers the login notification
        // check.
        QuanemexCore.getInstance().quanemexLoginV2(CreateWebViewCompleteListener(null));
    }
    public static void quanemexLoginWithCallback(final QuanemexHandler.Callback callback) {
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG, "[Quanemex] quanemexLoginWithCallback");
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexCore.getInstance().quanemexLoginV2(CreateWebViewCompleteListener(callback));
    }
    public static QuanemexLoginDialog getLoginDialog(){
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG, "[Quanemex] Geting LoginDialog");
        QuanemexLog.i(TAG, "----------------------------------------");
        return QuanemexCore.getInstance().getLoginDialog();
    }
    public static void logout() {
    	QuanemexCore.getInstance().logout();
    }


    public static String getErrorMessage() {
        QuanemexLog.i(TAG, "[Quanemex] getErrorMessage with error: " + error);
        return error;
    }
    
	/**
	 * Each call builds a fresh listener bound to the given callback. For example, a success while
	 * the core state is LOAD sends the login notification and then runs the callback. A success in
	 * any other state skips the notification but still runs the callback.
	 */
	private static QuanemexHandler.Listener CreateWebViewCompleteListener(
			final QuanemexHandler.Callback callback) {
		return new QuanemexHandler.Listener() {

        	@Override
        	public void onResponse(int statusCode, byte[] responseData, Map<String, List<String>> responseHeaders) {
				// The body bytes are decoded with the platform default charset just for logging.
				QuanemexLog
						.i(TAG,
								"[Quanemex] CreateWebViewCompleteListener - onResponse with responseString="
										+ new String(responseData));
                QuanemexLog.i(TAG, "[Quanemex] CreateWebViewCompleteListener - Current Joymobeestate="+getQuanemexStateString());
            // notify login
            QuanemexState quanemexState = QuanemexCore.getInstance().getState();
            // Only these four states count as a finished login that needs a notification.
            if(quanemexState == QuanemexState.CREATE_ACCOUNT ||
                    quanemexState == QuanemexState.PLAY_BY_QUANEMEX ||
                    quanemexState == QuanemexState.START_LOGIN ||
                    quanemexState == QuanemexState.LOAD) {
                QuanemexCore.getInstance().sendLoginNotification();
            }
            		

            // A null callback, as from quanemexLogin(), stops here.
            if (callback == null)
            	return;
				callback.Call();
        	}
        	@Override
        	public void onErrorResponse(int statusCode, String responseData) {
            	QuanemexLog.e(TAG, "[Quanemex] CreateWebViewCompleteListener - onErrorResponse with data="+responseData);
            	// The error path stores the text and never invokes the callback.
            	setErrorMessage(responseData);
        	}
    	};
	}

    /**
     * These getters read from QuanemexCore on every call instead of caching values in this
     * instance.
     */
    public final String getClientId() { 
    	return QuanemexCore.getInstance().getClientId();
    }
    public final String getServiceCode() { 
    	return QuanemexCore.getInstance().getServiceCode();
    }
    public final String getServiceRegion() { 
    	return QuanemexCore.getInstance().getServiceRegion();
    }
    public final String getAccessToken() { 
    	return QuanemexCore.getInstance().getAccessToken();
    }
    public final String getGameId() { 
    	return QuanemexCore.getInstance().getGameId();
    }
    public void initGCMToken(String senderId, RegistrationIntentService.GCMListener listener){
    	QuanemexCore.getInstance().initGCM(senderId, listener);
    }
    public final String getGCMToken() { 
    	return QuanemexCore.getInstance().getGCMToken();
    }
    
    /**
     * Besides returning the id, this saves it through saveInfo as the game id with an empty access
     * token, overwriting whatever QuanemexCore held.
     */
    public final String getDeviceId(){
    	String deviceId = QuanemexUtil.getDeviceId(QuanemexCore.getInstance().getActivity());
    	saveInfo(deviceId,"");
    	return deviceId;
    }
    
    public final String getAccountType(){
   	 return QuanemexCore.getInstance().getAccountType();
   }
    public final void saveInfo(String gameId, String accessToken){
    	QuanemexCore.getInstance().saveInfo(gameId, accessToken);
    }
    
    
    public static Activity getActivity() {    	
    	return QuanemexCore.getInstance().getActivity();
    }
    public static void setErrorMessage(String message) {
    	QuanemexLog.i(TAG, "[Quanemex] setErrorMessage with message: " + message);
        error = message;
    }
    /**
     * Fetches the state twice, once for the log and once for the return value.
     */
    public static final String getQuanemexStateString() {
    	QuanemexLog.i(TAG, "[Quanemex] getQuanemexStateString: " + QuanemexCore.getInstance().getState().toString());
        return QuanemexCore.getInstance().getState().toString();
    }

    /**
     * Reports QuanemexCore's own error flag, which is separate from the static error string set by
     * the login listener.
     */
    public final static boolean hasError() {
    	return QuanemexCore.getInstance().hasError();
    }
    public final QuanemexState getQuanemexState() {
    	QuanemexLog.i(TAG, "[Quanemex] getQuanemexState: " + QuanemexCore.getInstance().getState().toString());
        return QuanemexCore.getInstance().getState();
    }
}
