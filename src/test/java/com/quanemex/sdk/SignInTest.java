/*
 * Robolectric tests that drive the login dialog against a local sign-in server, started before and
 * stopped after each test. The dialog's WebView loads nothing here, so answer() fetches its pages
 * with HttpURLConnection. finish() then stores each page's Set-Cookie in CookieManager and calls
 * onPageFinished, which is where the SDK reads the result cookie. The tests cover the game and
 * Unity callbacks, state and tokens per result status, cancelling, and account lookups plus
 * request statuses over HTTP. activity() gives each test its own client id and so its own
 * preferences.
 */
package com.quanemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.http.QuanemexHttpRequest;
import com.quanemex.sdk.login.QuanemexLoginDialog;
import com.quanemex.sdk.state.QuanemexState;
import com.unity3d.player.UnityPlayer;

import host.AndroidHost;
import norveNor.dqActivity;
import signin.SignInServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Every test that needs the stand-in sign-in server (only one JVM at a time can hold its port 443). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private SignInServer server;

	/** Started in the sandbox, whose TLS provider the server's context must come from. */
	@Before
	public void startServer() throws Exception {
		server = SignInServer.start();
	}

	@After
	public void stopServer() {
		// Stopping after each test frees the port, so the next test's start can bind it again.
		server.stop();
	}

	static WebView webView() {
		ViewGroup content = Quanemex.getLoginDialog().findViewById(android.R.id.content);
		// The WebView sits three levels under the content view: the content's first child, that
		// child's first child, and its first child. QuanemexTest uses this helper too.
		return (WebView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	/** Plays the WebView's part: the page's cookie goes into CookieManager, then the page finishes. */
	static void finish(String url, String cookie) {
		// A null cookie means the page sent no Set-Cookie header; the page still finishes.
		if (cookie != null) CookieManager.getInstance().setCookie(url, cookie);
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
	}

	/** Loads the dialog's login form, answers it (e.g. "action=login&user=a&password=b") and returns the result's token. */
	static String answer(String form) throws Exception {
		String url = shadowOf(webView()).getLastLoadedUrl();
		// Two pages are fetched: the loaded Default.aspx URL, then the same query on JMBLogin.aspx
		// with the form appended. For example, "...Default.aspx?servicecode=S&serviceregion=R"
		// becomes "...JMBLogin.aspx?servicecode=S&serviceregion=R&action=trial".
		String[] pages = { url, url.replace("Default.aspx", "JMBLogin.aspx") + "&" + form };
		String cookie = null;
		for (String page : pages) {
			HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
			// Opening the input stream sends the request; only the headers are needed, not the
			// body.
			c.getInputStream().close();
			// The assignment keeps the last page's cookie for the token extraction below.
			finish(page, cookie = c.getHeaderField("Set-Cookie"));
		}
		// Takes the value after "token=" up to the next ";". For example,
		// "jmb=status=login&token=t9; path=/" gives "t9"; without "token=" the cookie comes back
		// whole.
		return cookie.replaceAll(".*token=([^;]*).*", "$1");
	}

	static Activity activity(String clientId) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The client id names the preferences file, so each test starts from its own empty store.
		Quanemex.initialize(activity, clientId, "", "C1", "tw");
		return activity;
	}

	@Test
	public void gameLoginReachesTheEngineUnlessItFails() throws Exception {
		dqActivity game = (dqActivity) AndroidHost.launch();
		game.QuanemexLogin();
		// The game's login builds the URL from its service code and region.
		assertEquals("https://login.quanemex.com/v2/Default.aspx?servicecode=QUANEMEX_GAME_ID&serviceregion=QUANEMEX_GAME_CODE",
				shadowOf(webView()).getLastLoadedUrl());
		String token = answer("action=create&user=ann&password=pw");

		assertEquals(QuanemexState.CREATE_ACCOUNT, QuanemexCore.getInstance().getState());
		assertEquals(token, game.GetQuanemexAccessToken());
		// A freshly created account is in CREATE_ACCOUNT state, which the game does not count as a
		// Quanemex account.
		assertFalse(game.GetQuanemexIsQuanemexAccount(""));
		NotificationManager notices = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The create result also posts notification 1 with this text.
		assertEquals("你己登入了Joymobee", shadowOf(shadowOf(notices).getNotification(1)).getContentText());
		assertEquals(1, engineLoginCalls());

		game.QuanemexLogin();
		// The next login passes the previous token in the URL.
		assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("&token=" + token));
		// A wrong password ends in ERROR with the server's message and no engine callback, so the
		// count stays 1.
		answer("action=login&user=ann&password=wrong");
		assertEquals(QuanemexState.ERROR, QuanemexCore.getInstance().getState());
		assertEquals("WRONG_PASSWORD", Quanemex.getErrorMessage());
		assertEquals(1, engineLoginCalls());

		game.QuanemexLogin();
		answer("action=login&user=ann&password=pw");
		assertTrue(game.GetQuanemexIsQuanemexAccount(""));
		assertEquals(2, engineLoginCalls());
	}

	/**
	 * Counts the "quanemexLoginCallBack" lines logged under the engine's tag, one per login that
	 * reached the engine.
	 */
	private static int engineLoginCalls() {
		int calls = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("norveNorAndroid")) {
			if (item.msg.equals("quanemexLoginCallBack")) calls++;
		}
		return calls;
	}

	@Test
	public void resultCookieSetsStateAndTokensPerStatus() throws Exception {
		activity("status");
		QuanemexCore core = QuanemexCore.getInstance();
		final int[] calls = new int[1];
		QuanemexHandler.Callback callback = new QuanemexHandler.Callback() {
			public void Call() {
				calls[0]++;
			}
		};
		Quanemex.quanemexLoginWithCallback(callback);
		// A trial result gives DIRECT_PLAY, and its token is the guest token.
		String guest = answer("action=trial");
		assertEquals(QuanemexState.DIRECT_PLAY, core.getState());
		assertEquals(guest, core.getToken());

		Quanemex.quanemexLoginWithCallback(callback);
		// A login after a trial passes the guest id as gameid.
		assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("&gameid=" + core.getGuestId()));
		String access = answer("action=create&user=bob&password=pw");
		assertEquals(QuanemexState.CREATE_ACCOUNT, core.getState());
		assertEquals(access, core.getAccessToken());
		// Creating an account sets the access token, but getToken still answers the guest token.
		assertEquals(guest, core.getToken());

		Quanemex.quanemexLoginWithCallback(callback);
		access = answer("action=login&user=bob&password=pw");
		assertEquals(QuanemexState.PLAY_BY_QUANEMEX, core.getState());
		// A plain login drops the guest token, so getToken answers the access token.
		assertNull(core.getGuestToken());
		assertEquals(access, core.getToken());

		Quanemex.quanemexLoginWithCallback(callback);
		access = answer("action=load&user=bob&password=pw");
		assertEquals(QuanemexState.LOAD, core.getState());
		assertEquals(access, core.getAccessToken());

		Quanemex.quanemexLoginWithCallback(callback);
		answer("action=login&user=nobody&password=pw");
		assertEquals(QuanemexState.ERROR, core.getState());
		assertEquals("UNKNOWN_ACCOUNT", Quanemex.getErrorMessage());
		// Each of the five logins called back once, the failed one included.
		assertEquals(5, calls[0]);

		// Only the result pages count, a cookie among others is found, a login without token fails
		Quanemex.quanemexLoginWithCallback(callback);
		// Only Default.aspx and JMBLogin.aspx are result pages, so this status cookie on another
		// page changes nothing.
		finish("https://login.quanemex.com/v2/Other.aspx", "jmb=status=jmblogin");
		assertTrue(Quanemex.getLoginDialog().isShowing());
		finish("https://login.quanemex.com/v2/JMBLogin.aspx", "lang=zh");
		// A result page with no jmb cookie fails with EMPTY_TOKEN, closes the dialog and leaves
		// the stored access token as it was.
		assertEquals("EMPTY_TOKEN", Quanemex.getErrorMessage());
		assertFalse(Quanemex.getLoginDialog().isShowing());
		assertEquals(access, core.getAccessToken());

		Quanemex.quanemexLoginWithCallback(callback);
		finish("https://login.quanemex.com/v2/Default.aspx", "jmb=status=bind&token=x");
		assertEquals(QuanemexState.ERROR, core.getState());
		assertEquals("UNSUPPORTED", Quanemex.getErrorMessage());
		// Of the two logins since the count reached 5, only one called back.
		assertEquals(6, calls[0]);

		// A trial, error or load result without a token still ends the login
		for (String status : new String[] { "trial", "error", "load" }) {
			Quanemex.quanemexLoginWithCallback(callback);
			finish("https://login.quanemex.com/v2/Default.aspx", "jmb=status=" + status);
			assertFalse(Quanemex.getLoginDialog().isShowing());
		}
		// The load result is the last of the loop, so the state is LOAD and the error message is
		// reset to empty.
		assertEquals(QuanemexState.LOAD, core.getState());
		assertEquals("", Quanemex.getErrorMessage());
		assertEquals(access, core.getAccessToken());
		assertEquals(9, calls[0]);
	}

	@Test
	public void cancelledSpinnerAndBackKey() throws Exception {
		Activity activity = activity("cancel");
		Quanemex.quanemexLogin();
		QuanemexLoginDialog dialog = Quanemex.getLoginDialog();
		// Starting the page shows the loading spinner, which is then the latest dialog.
		shadowOf(webView()).getWebViewClient().onPageStarted(webView(), shadowOf(webView()).getLastLoadedUrl(), null);
		ShadowDialog.getLatestDialog().cancel();
		// Runs the main-looper work the cancel queued before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(QuanemexState.ERROR, QuanemexCore.getInstance().getState());
		assertEquals("USER_CANCEL", Quanemex.getErrorMessage());
		assertFalse(dialog.isShowing());

		Quanemex.quanemexLogin();
		dialog = Quanemex.getLoginDialog();
		// Back asks for confirmation first. Only the positive button closes the dialog, and it
		// also finishes the host activity.
		dialog.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定要返回嗎?", shadowOf(ask).getMessage());
		assertTrue(dialog.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Records one answer as text and opens its latch: "status body" on success, "error status
	 * data" on failure.
	 */
	static class Reply implements QuanemexHandler.Listener {
		final CountDownLatch done = new CountDownLatch(1);
		String text;

		public void onResponse(int statusCode, byte[] data, Map<String, List<String>> headers) {
			text = statusCode + " " + new String(data);
			done.countDown();
		}

		public void onErrorResponse(int statusCode, String data) {
			text = "error " + statusCode + " " + data;
			done.countDown();
		}

		String await() throws InterruptedException {
			// The wait gives up after 20 seconds without failing and returns whatever text is set,
			// null if no answer came.
			done.await(20, TimeUnit.SECONDS);
			return text;
		}
	}

	@Test
	public void accountLookupsAndRequestStatuses() throws Exception {
		activity("lookup");
		Quanemex quanemex = Quanemex.getQuanemexInstance();
		QuanemexCore core = QuanemexCore.getInstance();
		// There is no game id before any login.
		assertNull(quanemex.getGameId());
		Quanemex.quanemexLogin();
		answer("action=trial");
		String guestId = quanemex.getGameId();
		assertEquals("guest", quanemex.getAccountType());

		Quanemex.quanemexLogin();
		answer("action=create&user=cy&password=pw");
		// Creating an account keeps the guest's game id and changes the account type to member.
		assertEquals(guestId, quanemex.getGameId());
		assertEquals("member", quanemex.getAccountType());

		Reply reply = new Reply();
		core.UpdateServiceAccount("S77", reply);
		assertEquals("200 {\"Message\":\"S77\"}", reply.await());
		// Updating the service account also changes what the game id lookup answers.
		assertEquals("S77", quanemex.getGameId());

		// A forged stored token makes the server answer 401.
		core.save(QuanemexCore.PREF_KEY_QUANEMEX_TOKEN, "forged");
		core.UpdateServiceAccount("S78", reply = new Reply());
		assertEquals("error 401 {\"Error\":\"INVALID_TOKEN\"}", reply.await());
		new QuanemexHttpRequest(0, "https://api.quanemex.com/api/none", reply = new Reply()).executeNonBlock();
		// executeNonBlock has delivered its answer by the time it returns, so the field is read
		// without waiting. A 404 maps to SERVER_ERROR.
		assertEquals("error 404 SERVER_ERROR", reply.text);
		new QuanemexHttpRequest(0, "https://localhost:1/", reply = new Reply()).executeNonBlock();
		// Nothing listens on port 1, so there is no status: the answer is 0 and UNKNOWN.
		assertEquals("error 0 UNKNOWN", reply.text);
		new QuanemexHttpRequest(0, serve("HTTP/1.1 201 Created\r\nContent-Length: 2\r\n\r\nok"), reply = new Reply()).executeNonBlock();
		assertEquals("201 ok", reply.text);
		// execute() is awaited because its answer comes later. A server that never replies also
		// ends as 0 UNKNOWN.
		new QuanemexHttpRequest(0, serve(null), reply = new Reply()).execute();
		assertEquals("error 0 UNKNOWN", reply.await());

		// Offline, the lookups give their empty answers
		server.stop();
		assertEquals("", quanemex.getGameId());
		assertEquals(QuanemexCore.SERVER_EXCEPTION, quanemex.getAccountType());
	}

	/** A URL on this machine whose server reads the request and sends reply, or never answers when it is null. */
	private static String serve(final String reply) throws Exception {
		// Port 0 lets the system choose a free port, which the returned URL then names. The socket
		// listens on loopback only, with a backlog of 1.
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				// Only one connection is served.
				Socket socket = listener.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// Reads header lines up to the blank line that ends the request.
				while (!in.readLine().isEmpty()) { }
				// With a null reply the socket stays open, so the client waits for an answer that
				// never comes.
				if (reply != null) {
					socket.getOutputStream().write(reply.getBytes("UTF-8"));
					socket.close();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		return "http://127.0.0.1:" + listener.getLocalPort() + "/";
	}

	@Test
	public void unityLoginSendsTheGameIdToItsGameObject() throws Exception {
		// init reads the current activity from UnityPlayer.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			QuanemexUnityLoginActivity.init("U1", "tw", false);
			fail();
		} catch (Exception e) {
			// init initializes the SDK before throwing, so the client id "U1" + "tw" is already
			// set.
			assertEquals("quanemexLogin gameObject is null", e.getMessage());
		}
		assertEquals("U1tw", Quanemex.getQuanemexInstance().getClientId());

		QuanemexUnityLoginActivity.setGameObject("Login");
		// The second setGameObject does not replace the first, so messages still go to "Login".
		QuanemexUnityLoginActivity.setGameObject("Other");
		QuanemexUnityLoginActivity.init("U1", "tw", false);
		answer("action=login&user=nobody&password=pw");
		QuanemexUnityLoginActivity.init("U1", "tw", false);
		answer("action=trial");
		String guestId = QuanemexCore.getInstance().getGuestId();
		// Each message is object/method/argument: the failed login sends an empty id, and the
		// trial sends the guest id.
		assertEquals("[Login/loginCallBack/, Login/loginCallBack/" + guestId + "]", UnityPlayer.sentMessages.toString());

		// After release the object is null again, and init throws as before.
		QuanemexUnityLoginActivity.releaseGameObject();
		try {
			QuanemexUnityLoginActivity.init("U1", "tw", false);
			fail();
		} catch (Exception e) {
			assertEquals("quanemexLogin gameObject is null", e.getMessage());
		}
	}
}
