/*
 * Robolectric tests of the SDK entry points that run without the sign-in server: first
 * initialization through the game's login call, encrypted per-client preferences, the device id
 * used as game id, login page errors, push token registration and exception text. Each test
 * initializes the shared Quanemex singleton itself, most with their own client id, so their
 * preferences do not mix. Only the first test depends on state from before any test ran.
 */
package com.quanemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.exception.QuanemexException;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.login.QuanemexLoginDialog;
import com.quanemex.sdk.notice.RegistrationIntentService;
import com.quanemex.sdk.state.QuanemexState;
import com.quanemex.sdk.util.QuanemexUtil;

import host.AndroidHost;
import norveNor.dqActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that need no sign-in server. */
@RunWith(RobolectricTestRunner.class)
public class QuanemexTest {
	/**
	 * The singleton as it was before any test of this class ran. Later tests initialize it, so it
	 * must be read once, up front.
	 */
	private static Quanemex beforeAnyTest;

	@BeforeClass
	public static void readInstanceFirst() {
		// @BeforeClass runs before every test method, so the null check below holds whatever order
		// the tests run in.
		beforeAnyTest = Quanemex.getQuanemexInstance();
	}

	@Test
	public void gameLoginInitializesTheSdk() throws Exception {
		assertNull(beforeAnyTest);
		dqActivity game = (dqActivity) AndroidHost.launch();
		game.QuanemexLogin();
		Quanemex quanemex = Quanemex.getQuanemexInstance();
		// The client id is the service code followed by the region, here "QUANEMEX_GAME_ID" +
		// "QUANEMEX_GAME_CODE".
		assertEquals("QUANEMEX_GAME_IDQUANEMEX_GAME_CODE", quanemex.getClientId());
		assertEquals("QUANEMEX_GAME_ID", quanemex.getServiceCode());
		assertEquals("QUANEMEX_GAME_CODE", quanemex.getServiceRegion());
		assertEquals(QuanemexState.START_LOGIN, quanemex.getQuanemexState());
		assertTrue(Quanemex.getLoginDialog().isShowing());
		// The game asks for logging: it is switched on after initialize, which switches it off
		assertFalse(ShadowLog.getLogsForTag("Quanemex").isEmpty());
		// Clears the log so the check below sees only lines written after the second initialize.
		ShadowLog.clear();
		Quanemex.initialize(game, "c", "", "C", "tw");
		Quanemex.getLoginDialog();
		assertTrue(ShadowLog.getLogsForTag("Quanemex").isEmpty());
	}

	@Test
	public void tokensAndSessionAreStoredEncryptedPerClientId() throws Exception {
		dqActivity game = (dqActivity) AndroidHost.launch();
		Quanemex.initialize(game, "cid", "secret", "C", "tw");
		QuanemexCore core = QuanemexCore.getInstance();
		assertEquals("", game.GetQuanemexAccessToken());
		core.saveInfo("G1", "A1");
		// A save with empty values keeps the previous ones, so the access token stays "A1".
		core.saveInfo("", "");
		assertEquals("A1", game.GetQuanemexAccessToken());
		core.save(QuanemexCore.PREF_KEY_GUEST_TOKEN, "g1");
		core.save(QuanemexCore.PREF_KEY_GCM_TOKEN, "gcm1");
		// Once a guest token exists, the game's getter returns it ("g1"), while the core still
		// reports "A1" as its access token.
		assertEquals("g1", game.GetQuanemexAccessToken());
		assertEquals("A1", core.getAccessToken());

		// The preferences file name ends with the client id given to initialize.
		SharedPreferences prefs = game.getSharedPreferences("QuanemexSDK_Preferences_cid", 0);
		// Values are stored encrypted: the raw string differs from "G1", and decryptIt turns it
		// back.
		assertNotEquals("G1", prefs.getString(QuanemexCore.PREF_KEY_GAME_ID, null));
		assertEquals("G1", QuanemexUtil.decryptIt(prefs.getString(QuanemexCore.PREF_KEY_GAME_ID, null)));
		assertEquals("secret", QuanemexUtil.decryptIt(prefs.getString("clientSecret", null)));

		core.setState(QuanemexState.LOAD);
		// Whether the game counts this as a Quanemex account follows the core state: LOAD yes,
		// DIRECT_PLAY no.
		assertTrue(game.GetQuanemexIsQuanemexAccount(""));
		core.setState(QuanemexState.DIRECT_PLAY);
		assertFalse(game.GetQuanemexIsQuanemexAccount(""));

		// Logout removes the access token and the game id but keeps the push token and the stored
		// client id. The push token goes only by the explicit delete below.
		Quanemex.logout();
		assertEquals("", game.GetQuanemexAccessToken());
		assertNull(core.GetSharedPerferencesValue(QuanemexCore.PREF_KEY_GAME_ID));
		assertEquals("gcm1", core.getGCMToken());
		assertEquals("cid", QuanemexUtil.decryptIt(prefs.getString("clientId", null)));
		core.deleteSharedPreferenceValue(QuanemexCore.PREF_KEY_GCM_TOKEN);
		assertNull(core.getGCMToken());
	}

	@Test
	public void deviceIdIsSavedAsTheGameId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before initialize, which reads the device id at that point.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Quanemex.initialize(activity, "dev", "", "C", "tw");
		assertEquals("a1b2c3", Quanemex.getQuanemexInstance().getDeviceId());
		Quanemex.quanemexLogin();
		// The login URL carries the device id as its gameid parameter. webView() digs the WebView
		// out of the login dialog.
		assertTrue(shadowOf(SignInTest.webView()).getLastLoadedUrl().endsWith("&gameid=a1b2c3"));
	}

	@Test
	public void loginPageErrorsEndTheDialogOnceAndOnlyForThePageItself() {
		final List<String> errors = new ArrayList<String>();
		QuanemexLoginDialog dialog = new QuanemexLoginDialog(Robolectric.buildActivity(Activity.class).setup().get(), "",
				"https://login.quanemex.com/v2/Default.aspx", new QuanemexHandler.Listener() {
					public void onResponse(int statusCode, byte[] data, Map<String, List<String>> headers) { }
					public void onErrorResponse(int statusCode, String data) { errors.add(statusCode + " " + data); }
				});
		dialog.show();
		// The dialog keeps its WebView in a private field, so the test reads it by reflection.
		WebView view = ReflectionHelpers.getField(dialog, "mWebView");
		WebViewClient client = shadowOf(view).getWebViewClient();
		WebResourceError error = new WebResourceError() {
			// ERROR_HOST_LOOKUP is -2, the number the listener reports below.
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// An error for a subresource (the favicon request) leaves the dialog open and reports
		// nothing.
		client.onReceivedError(view, request(false), error);
		assertTrue(dialog.isShowing());
		// A main-frame error closes the dialog and reaches the listener once, as status code and
		// description.
		client.onReceivedError(view, request(true), error);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("-2 net::ERR_NAME_NOT_RESOLVED"), errors);
	}

	/**
	 * A dynamic proxy for the request: isForMainFrame answers the flag, and any other call, such
	 * as getUrl, answers the page Uri or the favicon Uri.
	 */
	private static WebResourceRequest request(boolean mainFrame) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
				(proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame
						: Uri.parse(mainFrame ? "https://login.quanemex.com/v2/Default.aspx" : "https://login.quanemex.com/favicon.ico"));
	}

	@Test
	public void gcmTokenIsRegisteredSavedAndHandedOn() throws Exception {
		Quanemex.initialize(Robolectric.buildActivity(Activity.class).setup().get(), "gcm", "", "C", "tw");
		final String[] got = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		// initGCMToken starts the registration service. Robolectric only records started services,
		// so the test builds and runs the service from the recorded intent.
		Quanemex.getQuanemexInstance().initGCMToken("4711", new RegistrationIntentService.GCMListener() {
			public void OnRegistrationCompleted(String token) {
				got[0] = token;
				done.countDown();
			}
		});
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
		// Registration may finish on another thread, so the latch waits up to 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(got[0], Quanemex.getQuanemexInstance().getGCMToken());
		assertFalse(got[0].isEmpty());
	}

	@Test
	public void exceptionLogsAndFormatsItsMessage() {
		// Logging must be on for the exception's constructor to write its message under its tag.
		Quanemex.enableLogging(true);
		assertEquals("{QuanemexException: message: INVALID_GAMEID}", new QuanemexException("INVALID_GAMEID").toString());
		assertEquals("INVALID_GAMEID", ShadowLog.getLogsForTag("QuanemexException").get(0).msg);
	}
}
