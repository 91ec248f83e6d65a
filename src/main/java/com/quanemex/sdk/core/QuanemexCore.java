/*
 * Keeps the SDK's configuration and login session for one host Activity, and talks to the Quanemex
 * web API for guest accounts, service accounts and account types. requestQuanemex must run first,
 * because it fills the static client and service fields and sets the Activity that every
 * preference read and write uses. Tokens, game id and state go into one per-client
 * SharedPreferences file through save, saveInfo and GetSharedPerferencesValue. The network helpers
 * build JSON bodies by string concatenation, send them with QuanemexHttpRequest and pull one field
 * from the reply. The login path opens a QuanemexLoginDialog whose listener records the state and
 * then calls the caller's listener.
 */
package com.quanemex.sdk.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanemex.sdk.Quanemex;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.http.QuanemexHttpRequest;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.login.QuanemexLoginDialog;
import com.quanemex.sdk.notice.RegistrationIntentService;
import com.quanemex.sdk.state.QuanemexState;
import com.quanemex.sdk.util.QuanemexUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the SDK configuration in static fields plus one shared instance. Values are stored per
 * client id in a SharedPreferences file named SHARE_PREF_PREFIX + clientId, written through
 * QuanemexUtil.encrypt and read back through decryptIt.
 */
public class QuanemexCore {
	private static final String TAG = "QuanemexCore";
	// Default Activity
	private static Activity mActivity = null;
	// Default Quanemex Service Code
	private static String serviceCode = "";
	// Default Quanemex Region for service code
	private static String serviceRegion = "";

	// Default Quanemex API Server endpoint
	private static final String API_SERVICE_ACCOUNT_UPDATE = "https://api.quanemex.com/api/ServiceAccount/Registration/ApplyConfirm";

	// Default Quanemex State
	private QuanemexState state;

	/**
	 * Only requestQuanemex assigns this, so getInstance returns null until that call has run.
	 */
	private static QuanemexCore quanemexCore = null;
	/**
	 * Monitor for the state field; the state getters and setState all hold it.
	 */
	private final Object lock = new Object();

	/**
	 * Sentinel that getAccountType returns when there is no reply or the reply has no Message
	 * field.
	 */
	public static final String SERVER_EXCEPTION = "server_exception";

	private static final String PROTOCOL_CHARSET = "utf-8";

	/**
	 * Evaluates to "application/json; charset=utf-8" and is used as the content type of every
	 * request built here.
	 */
	private static final String PROTOCOL_CONTENT_TYPE = String.format(
			"application/json; charset=%s", PROTOCOL_CHARSET);

	/**
	 * Set only by the constructor, so it is true for any instance that exists.
	 */
	private boolean initialized = false;
	private static String clientId = "";
	private static String clientSecret = "";
	/**
	 * Key names inside the preference file; the reader and writer below compare keys against these
	 * case-insensitively.
	 */
	public static final String PREF_KEY_GUEST_TOKEN = "guest_token";
	public static final String PREF_KEY_GCM_TOKEN = "gcm_token";
	public static final String PREF_KEY_GAME_ID = "gameId";
	private static final String PREF_KEY_CLIENT_ID = "clientId";
	private static final String PREF_KEY_CLIENT_SECRET = "clientSecret";
	private static final String PREF_KEY_QUANEMEX_STATE = "quanemexStates";
	public static final String PREF_KEY_QUANEMEX_TOKEN = "quanemexAccessToken";
	/**
	 * The file name is this prefix plus clientId, so client id "abc" gives the file
	 * QuanemexSDK_Preferences_abc.
	 */
	private static final String SHARE_PREF_PREFIX = "QuanemexSDK_Preferences_";
	/**
	 * Static, so each CreateWebView call replaces the dialog that getLoginDialog returns.
	 */
	private static QuanemexLoginDialog loginDialog;
	private static final String AUTHENTICATION_ENDPOINT = "https://login.quanemex.com/v2/Default.aspx";
	
	/**
	 * Fixed id, so each sendLoginNotification replaces the earlier notification instead of adding
	 * another.
	 */
	private static final int ID_NOTIFICATION = 1;

	public boolean isInitialized() {
		return initialized;
	}

	public static QuanemexCore getInstance() {
		return QuanemexCore.quanemexCore;
	}

	/**
	 * Stores the credentials and service code and region in static fields, then builds the shared
	 * instance. The statics are set before the constructor runs, so they are in place before any
	 * later call reads the preference file.
	 */
	public static void requestQuanemex(Activity activity, String cId,
			String cSecret, String scode, String sregion) {
		clientId = cId;
		clientSecret = cSecret;
		serviceCode = scode;
		serviceRegion = sregion;
		QuanemexCore.quanemexCore = new QuanemexCore(activity);
	}

	/**
	 * Also replaces the static Activity, so building an instance directly changes the Activity
	 * that the shared instance uses, but not the one getInstance returns.
	 */
	public QuanemexCore(Activity activity) {
		mActivity = activity;
		this.state = QuanemexState.START_LOGIN;
		initialized = true;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public QuanemexLoginDialog getLoginDialog() {
		return loginDialog;
	}

	/**
	 * Returns "" when no client id was given, so callers never get null here.
	 */
	public String getClientId() {
		if (QuanemexUtil.isNullOrEmpty(clientId)) {
			return "";
		} else {
			return clientId;
		}
	}

	/**
	 * Prefers the guest token; the access token is used only when the guest token is null or
	 * empty, and then "" is returned when neither exists.
	 */
	public String getToken() {
		String token = getGuestToken();

		if (QuanemexUtil.isNullOrEmpty(token)) {
			token = getAccessToken();
		}

		return token;
	}

	public String getGuestToken() {
		return GetSharedPerferencesValue(PREF_KEY_GUEST_TOKEN);
	}

	public String getAccessToken() {
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		if (QuanemexUtil.isNullOrEmpty(accessToken)) {
			accessToken = "";
		}

		return accessToken;
	}

	/**
	 * Picks the lookup by login kind: with no stored access token it asks for the guest account
	 * id, which is null when there is no guest token either; with a token it asks for the service
	 * account. Either way it makes a network request.
	 */
	public String getGameId() {
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		if (QuanemexUtil.isNullOrEmpty(accessToken)) {
			return getGuestId();
		} else {
			return getServiceAccount(accessToken);
		}
	}

	public String getGCMToken() {
		return GetSharedPerferencesValue(PREF_KEY_GCM_TOKEN);
	}

	/**
	 * Starts RegistrationIntentService with the sender id and the listener as extras; mActivity
	 * must already be set.
	 */
	public void initGCM(String senderId,RegistrationIntentService.GCMListener gcmListener) {
        Intent intent = new Intent(mActivity, RegistrationIntentService.class);
        intent.putExtra("senderId", senderId);
        intent.putExtra("interface", gcmListener);
        mActivity.startService(intent);
	}

	/**
	 * Returns the Message field of the account-type reply, or SERVER_EXCEPTION. getGameId runs
	 * first while the body is built, so this can make two requests in a row.
	 */
	public String getAccountType() {
		String response = "";
		JsonParser parser = new JsonParser();
		String url = "https://api.quanemex.com/api/guest/account_type";

		String body = "{"
				+ "\"code\": " + "\"" + serviceCode + "\","
				+ "\"region\": " + "\"" + serviceRegion + "\","
				+ "\"accountid\": " + "\"" + getGameId() + "\""
				+ "}";

		// Anonymous request that sends the body as UTF-8 JSON with no extra headers; getPostBody
		// hands back the same bytes as getBody. The other request methods below repeat this
		// pattern.
		QuanemexHttpRequest request = new QuanemexHttpRequest(QuanemexHttpRequest.Method.POST, url, body, null) {
			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				// postParams means Post parameters
				return getBody();
			}

			@Override
			public byte[] getBody() {
				try {
					return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(TAG, String.format("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET));
					return null;
				}
			}

			@Override
			public Map<String, String> getHeaders() {
				// additional header can be added here
				Map<String, String> additionalHeader = new HashMap<String, String>(); // Add any additional headers here
				return additionalHeader;
			}
		};

		// The request is sent with executeNonBlock, and its result is then read through
		// getResponse.
		request.executeNonBlock();

		byte[] resultBytes = request.getResponse();
		// Null when no reply could be read, e.g. offline or timed out. Otherwise decoded with the
		// platform default charset, which is UTF-8 on Android.
		if (resultBytes == null) return SERVER_EXCEPTION;
		response = new String(resultBytes);

		// Any reply that is not a JSON object makes getAsJsonObject throw rather than reach the
		// null check.
		JsonObject parsedObject = parser.parse(response).getAsJsonObject();

		if (parsedObject == null) {
			return SERVER_EXCEPTION;
		} else {
			if (parsedObject.has("Message")) {
				return parsedObject.get("Message").getAsString();
			}

			return SERVER_EXCEPTION;
		}
	}

	/**
	 * Returns null when no guest token is stored, and otherwise the account id looked up on the
	 * server, which is "" when that lookup fails.
	 */
	public String getGuestId() {
		String guestToken = GetSharedPerferencesValue(PREF_KEY_GUEST_TOKEN);
		QuanemexLog.e(TAG, "has guestToken: " + !QuanemexUtil.isNullOrEmpty(guestToken));
		if (QuanemexUtil.isNullOrEmpty(guestToken)) {
			return null;
		} else {
			return getGuestAccountByGuestToken(guestToken);
		}
	}

	/**
	 * Asks the server which account belongs to the guest token and returns its accountId, or ""
	 * when there is no reply or the field is missing.
	 */
	private String getGuestAccountByGuestToken(String guest_token) {
		String response = "";
		JsonParser parser = new JsonParser();
		String url = "https://api.quanemex.com/api/guest/account";

		String body = "{"
					+ "\"code\": " + "\"" + serviceCode + "\","
					+ "\"region\": " + "\"" + serviceRegion + "\","
					+ "\"token\": " + "\"" + guest_token + "\""
				  + "}";

		QuanemexHttpRequest request = new QuanemexHttpRequest(QuanemexHttpRequest.Method.POST, url, body, null) {
			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				// postParams means Post parameters
				return getBody();
			}

			@Override
			public byte[] getBody() {
				try {
					return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(TAG, String.format("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET));
					return null;
				}
			}

			@Override
			public Map<String, String> getHeaders() {
				// additional header can be added here
				Map<String, String> additionalHeader = new HashMap<String, String>(); // Add any additional headers here
				return additionalHeader;
			}
		};

		request.executeNonBlock();

		byte[] resultBytes = request.getResponse();
		if (resultBytes == null) return "";
		response = new String(resultBytes);

		JsonObject parsedObject = parser.parse(response).getAsJsonObject();

		if (parsedObject == null) {
			return "";
		} else {
			if (parsedObject.has("accountId")) {
				return parsedObject.get("accountId").getAsString();
			}

			return "";
		}
	}

	/**
	 * Creates a guest account, stores its token, and returns the new account id, or "" when the
	 * reply lacks accountId.
	 */
	private String createGuestAccountWithEmptyGuestToken() {
		String response = createGuestAccount();

		JsonParser parser = new JsonParser();
		JsonObject parsedObject = parser.parse(response).getAsJsonObject();
		QuanemexLog.e(TAG, "create guest account: " + response);

		if (parsedObject == null) {
			return "";
		} else {
			String guestId = "", guestToken = "";

			if (parsedObject.has("accountId")) {
				guestId = parsedObject.get("accountId").getAsString();
			}

			if (parsedObject.has("token")) {
				guestToken = parsedObject.get("token").getAsString();
			}

			// save skips empty values, so a reply without a token leaves any earlier guest token
			// in place.
			save(PREF_KEY_GUEST_TOKEN, guestToken);

			return guestId;
		}
	}

	/**
	 * Sends the device id and IP address from QuanemexUtil with the service code and region, and
	 * returns the raw reply text for the caller to parse.
	 */
	private String createGuestAccount() {
		String response = "";
		String url = "https://api.quanemex.com/api/guest/create";

		String body = "{"
				+ "\"code\": " + "\"" + serviceCode + "\","
				+ "\"region\": " + "\"" + serviceRegion + "\","
				+ "\"type\": " + "\"" + "1" + "\","
				+ "\"platform\": " + "\"" + "1" + "\","
				+ "\"deviceid\": " + "\"" + QuanemexUtil.getDeviceId(getActivity()) + "\","
				+ "\"ip\": " + "\"" + QuanemexUtil.getIPAddress(true) + "\""
				+ "}";

		QuanemexHttpRequest request = new QuanemexHttpRequest(QuanemexHttpRequest.Method.POST, url, body, null) {
			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				// postParams means Post parameters
				return getBody();
			}

			@Override
			public byte[] getBody() {
				try {
					return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(TAG, String.format("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET));
					return null;
				}
			}

			@Override
			public Map<String, String> getHeaders() {
				// additional header can be added here
				Map<String, String> additionalHeader = new HashMap<String, String>(); // Add any additional headers here
				return additionalHeader;
			}
		};

		request.executeNonBlock();

		byte[] resultBytes = request.getResponse();
		// No null check here, so a missing reply makes the String constructor throw.
		response = new String(resultBytes);

		return response;
	}

	/**
	 * Throws if requestQuanemex has not run, because getActivity then returns null.
	 */
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	/**
	 * Opens the web login dialog; completeListener hears the result through CreateWebView.
	 */
	public void quanemexLoginV2(QuanemexHandler.Listener completeListener) {
        QuanemexLog.i(TAG, "[QuanemexLoginV2] call CreateWebView");

        this.CreateWebView(completeListener);
	}
	
	/**
	 * Posts a local notification once an Activity is set and does nothing otherwise.
	 */
	public void sendLoginNotification() {
		if (mActivity != null) {
			int iconId = -1;
			PackageManager pm = mActivity.getPackageManager();
			try {
				// The app's own icon is used first; a lookup failure is logged and leaves iconId
				// at -1.
				ApplicationInfo info = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
				iconId = info.icon;
			} catch (PackageManager.NameNotFoundException e) {
				QuanemexLog.e(TAG, e.getMessage());
			}
			// Falls back to a drawable named ic_launcher when the app icon could not be read.
			if (iconId == -1) {
				iconId = mActivity.getResources().getIdentifier("ic_launcher", "drawable", mActivity.getPackageName());
			}
			String userMessage = "你己登入了Joymobee";
			
			String appName = "Quanemex";
			
			Notification noti = new NotificationCompat.Builder(mActivity)
			.setSmallIcon(iconId)
			.setContentTitle(appName)
			.setContentText(userMessage)
			.build();
			NotificationManager notificationManager =
					(NotificationManager) mActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
			notificationManager.notify(ID_NOTIFICATION, noti);
		}
	}

	/**
	 * Links the stored access token to the given service account; the reply reaches
	 * completeListener through the request itself.
	 */
	public void UpdateServiceAccount(String ServiceAccountId,
                                     final QuanemexHandler.Listener completeListener) {
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);
        // The access token is read before the Activity check; with no Activity the read returns
        // null and the concatenated text becomes "null", but nothing is sent.
        String body = "{"
				+ "\"ApplyOTP\": " + "\"" + accessToken + "\","
				+ "\"ServiceAccountID\": " + "\"" + ServiceAccountId + "\""
				+ "}";

        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG,
				"[QuanemexCore] Update ServiceAccount with ServiceAccountId: "
						+ ServiceAccountId);
        QuanemexLog.i(TAG, "----------------------------------------");

		// When no Activity is set, the problem is only logged and completeListener is never
		// called.
		if (mActivity == null) {
            QuanemexLog.e(TAG,
					"[QuanemexCore] mActivity is null inside CreateServiceAccount");
		} else {
			QuanemexHttpRequest request = new QuanemexHttpRequest(QuanemexHttpRequest.Method.POST, API_SERVICE_ACCOUNT_UPDATE, body, completeListener) {
				@Override
				public String getBodyContentType() {
					return PROTOCOL_CONTENT_TYPE;
				}

				@Override
				public byte[] getPostBody() {
					// postParams means Post parameters
					return getBody();
				}

				@Override
				public byte[] getBody() {
					try {
						return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
					} catch (UnsupportedEncodingException uee) {
						QuanemexLog.e(TAG, String.format("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET));
						return null;
					}
				}

				@Override
				public Map<String, String> getHeaders() {
					// additional header can be added here
					Map<String, String> additionalHeader = new HashMap<String, String>(); // Add any additional headers here
					return additionalHeader;
				}
			};

			// Uses execute with the listener attached, unlike the lookups above, which read
			// getResponse themselves.
			request.execute();
		}
	}

	/**
	 * Fetches the service account for the logged-in main account and returns its Message field, or
	 * "" when no reply arrives.
	 */
	private String getServiceAccount(final String accessToken) {
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexLog.i(TAG,
				"[QuanemexCore] GetServiceAccount with accessToken");
		String serviceAccountUrl = "https://api.quanemex.com/api/ServiceAccount/GetByMainAccountID?ServiceCode=%1$s&ServiceRegion=%2$s";
		// With code "abc" and region "tw" the query becomes ServiceCode=abc&ServiceRegion=tw.
		serviceAccountUrl = String.format(serviceAccountUrl, serviceCode, serviceRegion);
		QuanemexLog.i(TAG, "----------------------------------------");
		QuanemexHttpRequest request = new QuanemexHttpRequest(QuanemexHttpRequest.Method.GET, serviceAccountUrl, null, null) {
			@Override
			public String getBodyContentType() {
				return PROTOCOL_CONTENT_TYPE;
			}

			@Override
			public byte[] getPostBody() {
				// postParams means Post parameters
				return getBody();
			}

			@Override
			public byte[] getBody() {
				try {
					return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
				} catch (UnsupportedEncodingException uee) {
					QuanemexLog.e(TAG, String.format("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET));
					return null;
				}
			}

			@Override
			public Map<String, String> getHeaders() {
				QuanemexLog.i(TAG, "----------------------------------------");
				QuanemexLog.i(TAG,
						String.format("[QuanemexCore] adding additional Http headers with client_id=%1$s, access_token=***", clientId));
				QuanemexLog.i(TAG, "----------------------------------------");
				// additional header can be added here
				Map<String, String> additionalHeader = new HashMap<String, String>(); // Add any additional headers here
				// The credentials go in headers on this GET; the log above masks the token.
				additionalHeader.put("client_id", clientId);
				additionalHeader.put("access_token", accessToken);

				return additionalHeader;
			}
		};

		request.executeNonBlock();

		byte[] resultBytes = request.getResponse();
		if (resultBytes == null) return "";
		String response = new String(resultBytes);

		JsonParser parser = new JsonParser();
		JsonObject parsedObject = parser.parse(response).getAsJsonObject();
		QuanemexLog.e(TAG, "get service account: " + response);

		if (parsedObject == null) {
			return "";
		} else {
			return parsedObject.get("Message").getAsString();
		}
	}

	/**
	 * Builds the login URL from the service code and region, then the game id, then the access
	 * token, and shows the login dialog with it.
	 */
	private void CreateWebView(final QuanemexHandler.Listener completeListener) {
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG, "[QuanemexCore] CreateWebView");
        QuanemexLog.i(TAG, "----------------------------------------");

		String gameId = GetSharedPerferencesValue(PREF_KEY_GAME_ID);
		String guestToken = GetSharedPerferencesValue(PREF_KEY_GUEST_TOKEN);
		String accessToken = GetSharedPerferencesValue(PREF_KEY_QUANEMEX_TOKEN);

		String loginUrl = AUTHENTICATION_ENDPOINT;
		loginUrl += String.format("?servicecode=%1$s&serviceregion=%2$s", serviceCode, serviceRegion);
		// A stored game id wins; otherwise a guest token is turned into its account id over the
		// network. With code "abc", region "tw" and game id "123", the query is
		// ?servicecode=abc&serviceregion=tw&gameid=123, and &token=... follows when a token
		// exists.
		if (!QuanemexUtil.isNullOrEmpty(gameId)) {
			loginUrl += String.format("&gameid=%1$s", gameId);
		} else if (!QuanemexUtil.isNullOrEmpty(guestToken)) {
			String guestId = getGuestAccountByGuestToken(guestToken);
			loginUrl += String.format("&gameid=%1$s", guestId);
		}

		if (!QuanemexUtil.isNullOrEmpty(accessToken)) {
			loginUrl += String.format("&token=%1$s", accessToken);
		}
        QuanemexLog.e(TAG, "[QuanemexCore] gameId: " + gameId);
        // The token is swapped for *** before logging, so the URL can be written to the log.
        QuanemexLog.e(TAG, "[QuanemexCore] url: "
				+ (QuanemexUtil.isNullOrEmpty(accessToken) ? loginUrl : loginUrl.replace(accessToken, "***")));

		// The dialog listener ignores replies whose status is not PARSE_COOKIE_COMPLETE, so
		// completeListener hears only the finished case or an error.
		loginDialog = new QuanemexLoginDialog(mActivity, gameId, loginUrl, new QuanemexHandler.Listener() {
			@Override
			public void onResponse(int statusCode, byte[] data, Map<String, List<String>> headers) {
                String responseString = new String(data);

                QuanemexLog.i(TAG, "----------------------------------------");
                QuanemexLog.i(TAG,
						"[QuanemexLoginDialog] onResponse with responseString: " + responseString);
                QuanemexLog.i(TAG,
						"[QuanemexLoginDialog] QuanemexState: "
								+ QuanemexCore.getInstance().getState());
                QuanemexLog.i(TAG, "----------------------------------------");

				JsonParser parser = new JsonParser();
				JsonObject parsedObject = parser.parse(responseString).getAsJsonObject();

				if (parsedObject.get("status").getAsString().equalsIgnoreCase("PARSE_COOKIE_COMPLETE")) {
					QuanemexState state = getState();

					// Stores the current state name so it can be read back later under
					// PREF_KEY_QUANEMEX_STATE.
					save(PREF_KEY_QUANEMEX_STATE, state.name());

					completeListener.onResponse(statusCode, data, headers);
				}
			}

			@Override
			public void onErrorResponse(int statusCode, String error) {
				QuanemexLog.e(TAG, "[QuanemexCore] QuanemexLoginDialog onErrorResponse with message: " + error);
				// Marks the session as failed before the caller hears the error.
				QuanemexCore.this.state = QuanemexState.ERROR;

				completeListener.onErrorResponse(statusCode, error);
			}
		});
		loginDialog.show();
	}

	/**
	 * Builds a listener for a service-account reply: it reads the account id from Message and then
	 * acts on the current state before calling completeListener.
	 */
	private QuanemexHandler.Listener CreateGetServiceAccountListener(
			QuanemexHandler.Listener completeListener) {
        return new QuanemexHandler.Listener() {
			@Override
			public void onResponse(final int statusCode, final byte[] data, final Map<String, List<String>> headers) {
                String responseString = new String(data);
				JsonParser parser = new JsonParser();
				JsonObject parsedObject = parser.parse(responseString).getAsJsonObject();
                String gameId = parsedObject.get("Message").getAsString();

                // Passes the instance's state field as it stands when the reply arrives.
                parseServiceAccount(completeListener, state, statusCode, data, headers, gameId);
			}

			private void parseServiceAccount(QuanemexHandler.Listener completeListener, QuanemexState state, int statusCode, byte[] data, Map<String, List<String>> headers, String parsedGameId) {
				// 當收到的json訊息中的gameid與 保存在本機的 id相同時（以為未換Joymobee帳號登入）
				if (state == QuanemexState.PLAY_BY_QUANEMEX) {
					// A null stored id is replaced by the parsed one, so a first login always
					// counts as a match.
					String gameId = QuanemexCore.this.GetSharedPerferencesValue(PREF_KEY_GAME_ID);

					if (gameId == null) {
                        QuanemexLog.i(TAG,
								"[QuanemexLoginDialog] gameId is null");
						gameId = parsedGameId;
					}

					String storedGameId = gameId.trim();

					// The stored id is trimmed and compared ignoring case; "ABC " matches "abc",
					// which keeps PLAY_BY_QUANEMEX and stores the parsed id.
					if (storedGameId.equalsIgnoreCase(parsedGameId)) {
						QuanemexCore.this.setState(QuanemexState.PLAY_BY_QUANEMEX);
						QuanemexCore.this.save(PREF_KEY_GAME_ID, parsedGameId);
					} else {
						QuanemexCore.this.setState(QuanemexState.ERROR);
                        Quanemex.setErrorMessage("INVALID_GAMEID");
					}
				} else if (state == QuanemexState.LOAD) {
                    QuanemexCore.this.saveInfo(parsedGameId, "");
				} else if (state == QuanemexState.ERROR) {
					completeListener.onErrorResponse(HttpURLConnection.HTTP_OK, "QuanemexState: " + state.toString() + " in GetServiceAccount");
				}

				// Reached after every state branch, so in the ERROR case completeListener gets
				// onErrorResponse and then onResponse.
				completeListener.onResponse(statusCode, data, headers);
			}

			@Override
			public void onErrorResponse(final int statusCode, final String data) {
                QuanemexLog.i(TAG, "----------------------------------------");
                QuanemexLog.i(TAG,
						"[QuanemexLoginDialog -- GetServiceAccount] onResponse with responseString: "
								+ data);
                QuanemexLog.i(TAG,
						"[QuanemexLoginDialog -- GetServiceAccount] QuanemexState: "
								+ QuanemexCore.getInstance().getState());
                QuanemexLog.i(TAG, "----------------------------------------");
				// Sets the error state on the shared instance that getInstance returns, not on the
				// instance that built this listener.
				QuanemexCore.getInstance().state = QuanemexState.ERROR;

				completeListener.onErrorResponse(statusCode, data);
			}
		};
	}

	/**
	 * Returns the decrypted value for one of five known keys, or null when no Activity is set, the
	 * key is unknown or nothing is stored. The client id and secret are written by save but cannot
	 * be read here.
	 */
	public String GetSharedPerferencesValue(String key) {
		String value = null;
		if (mActivity == null) {
            QuanemexLog.i(TAG,
					"[QuanemexCore] GetSharedPerferencesValue mActivity is null");
		} else {
            QuanemexLog.i(TAG,
					"[QuanemexCore] GetSharedPerferencesValue");
			// The file name depends on clientId. A later requestQuanemex with another client id
			// reads a different file and does not see earlier values.
			SharedPreferences pref = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);


			// Each branch reads the stored string and decrypts it only when it is not empty, so a
			// missing key stays null.
			if (key.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
				value = pref.getString(PREF_KEY_GAME_ID, null);

				if (!QuanemexUtil.isNullOrEmpty(value)) {
					value = QuanemexUtil.decryptIt(value);
				}
			} else if (key.equalsIgnoreCase(PREF_KEY_GCM_TOKEN)) {
				value = pref.getString(PREF_KEY_GCM_TOKEN, null);

				if (!QuanemexUtil.isNullOrEmpty(value)) {
					value = QuanemexUtil.decryptIt(value);
				}
			} else if (key.equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {
				value = pref.getString(PREF_KEY_QUANEMEX_TOKEN, null);

				if (!QuanemexUtil.isNullOrEmpty(value)) {
					value = QuanemexUtil.decryptIt(value);
				}
			} else if (key.equalsIgnoreCase(PREF_KEY_GUEST_TOKEN)) {
				value = pref.getString(PREF_KEY_GUEST_TOKEN, null);

				if (!QuanemexUtil.isNullOrEmpty(value)) {
					value = QuanemexUtil.decryptIt(value);
				}
			} else if (key.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
				value = pref.getString(PREF_KEY_QUANEMEX_STATE, null);

				if (!QuanemexUtil.isNullOrEmpty(value)) {
					value = QuanemexUtil.decryptIt(value);
				}
			}
		}

		return value;
	}

	/**
	 * Encrypts and stores a value under a known key; mActivity must be set. Empty values are
	 * skipped, and the call is ignored when the key is unknown.
	 */
	public void save(String key, String value) {
		SharedPreferences pref = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// For the client id and secret the value argument is ignored and the static fields are
		// stored instead.
		if (key.equalsIgnoreCase(PREF_KEY_CLIENT_ID)) {
			if (!QuanemexUtil.isNullOrEmpty(clientId))
				editor.putString(PREF_KEY_CLIENT_ID, QuanemexUtil.encrypt(clientId));
		} else if (key.equalsIgnoreCase(PREF_KEY_CLIENT_SECRET)) {
			if (!QuanemexUtil.isNullOrEmpty(clientSecret))
				editor.putString(PREF_KEY_CLIENT_SECRET, QuanemexUtil.encrypt(clientSecret));
		} else if (key.equalsIgnoreCase(PREF_KEY_GCM_TOKEN)) {
			if (!QuanemexUtil.isNullOrEmpty(value))
				editor.putString(PREF_KEY_GCM_TOKEN, QuanemexUtil.encrypt(value));
		} else if (key.equalsIgnoreCase(PREF_KEY_GAME_ID)) {
			if (!QuanemexUtil.isNullOrEmpty(value))
				editor.putString(PREF_KEY_GAME_ID, QuanemexUtil.encrypt(value));
		} else if (key.equalsIgnoreCase(PREF_KEY_QUANEMEX_TOKEN)) {
			if (!QuanemexUtil.isNullOrEmpty(value))
				editor.putString(PREF_KEY_QUANEMEX_TOKEN, QuanemexUtil.encrypt(value));
		} else if (key.equalsIgnoreCase(PREF_KEY_QUANEMEX_STATE)) {
			if (!QuanemexUtil.isNullOrEmpty(value))
				editor.putString(PREF_KEY_QUANEMEX_STATE,
						QuanemexUtil.encrypt(value));
		} else if (key.equalsIgnoreCase(PREF_KEY_GUEST_TOKEN)) {
			if (!QuanemexUtil.isNullOrEmpty(value))
				editor.putString(PREF_KEY_GUEST_TOKEN, QuanemexUtil.encrypt(value));
		} else {
			// An unknown key returns without committing, so the edit is dropped.
			return;
		}

		// commit writes at once on this thread and does not return until the write is done.
		editor.commit();
	}

	/**
	 * Stores the client credentials, game id and access token in one commit; any that are empty
	 * are skipped, so they keep their earlier values.
	 */
	public void saveInfo(String gameId, String accessToken) {
        QuanemexLog.i(TAG, "----------------------------------------");
        QuanemexLog.i(TAG, String.format("[QuanemexCore] saveInfo serviceCode = %1$s, serviceRegion = %2$s, gameId = %1$s, access_token = %2$s", serviceCode, serviceRegion, gameId, accessToken));
        QuanemexLog.i(TAG, "----------------------------------------");

		SharedPreferences pref = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		if (!QuanemexUtil.isNullOrEmpty(clientId)) editor.putString(PREF_KEY_CLIENT_ID, QuanemexUtil.encrypt(clientId));
		if (!QuanemexUtil.isNullOrEmpty(clientSecret)) editor.putString(PREF_KEY_CLIENT_SECRET, QuanemexUtil.encrypt(clientSecret));
		if (!QuanemexUtil.isNullOrEmpty(gameId)) editor.putString(PREF_KEY_GAME_ID, QuanemexUtil.encrypt(gameId));
		if (!QuanemexUtil.isNullOrEmpty(accessToken)) editor.putString(PREF_KEY_QUANEMEX_TOKEN, QuanemexUtil.encrypt(accessToken));

		editor.commit();
	}

	/**
	 * These checks read the state under the lock and hand it to QuanemexState's own tests.
	 */
	public final boolean isDirectPlay() {
		synchronized (lock) {
			return state.isDirectPlay();
		}
	}

	public final boolean isPlayByQuanemex() {
		synchronized (lock) {
			return state.isPlayByQuanemex();
		}
	}

	public final boolean isLoad() {
		synchronized (lock) {
			return state.isLoad();
		}
	}

	public final boolean hasError() {
		synchronized (lock) {
			return state.hasError();
		}
	}

	public final QuanemexState getState() {
		synchronized (lock) {
			return state;
		}
	}

	public final String getServiceCode() {
		return serviceCode;
	}

	public final String getServiceRegion() {
		return serviceRegion;
	}

	public final void setState(QuanemexState state) {
		synchronized (lock) {
			this.state = state;
		}
	}

	/**
	 * Clears the login session (game id, guest token, state and access token) while keeping the
	 * client credentials and GCM token.
	 */
	public void logout() {
		SharedPreferences pref = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove(PREF_KEY_GAME_ID);
		editor.remove(PREF_KEY_GUEST_TOKEN);
		editor.remove(PREF_KEY_QUANEMEX_STATE);
		editor.remove(PREF_KEY_QUANEMEX_TOKEN);
		editor.commit();
	}

	/**
	 * Removes any key by its exact name, with no check against the known keys.
	 */
	public void deleteSharedPreferenceValue(String preferenceKey) {
		SharedPreferences pref = mActivity.getSharedPreferences(SHARE_PREF_PREFIX + clientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove(preferenceKey);
		editor.commit();
	}
}
