/*
 * Drives the activity's services end to end, launching the game afresh in each test. It covers
 * HTTP calls to a local server, local notifications through AlarmManager, preferences and a boot
 * broadcast, and the store through the billing helper's callbacks. It also covers rewarded videos
 * from three ad networks and push registration without Play services. Results are read through
 * Engine, from shadows of system services, and from listeners the test wraps around the activity's
 * own.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.billing.IabResult;
import com.billing.Purchase;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.sun.net.httpserver.HttpServer;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.EventListener;

import host.AndroidHost;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Runs the tasks queued on the main looper, where the billing helper posts its results, so
	 * those callbacks arrive before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void httpRequestsOfTheEngineReachAServerAndReport() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		// Port 0 lets the system pick a free port, read back through getAddress. The handler
		// echoes method, path and body, and answers 404 only for /missing.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body).getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, echo.length);
			exchange.getResponseBody().write(echo);
			exchange.close();
		});
		server.start();
		// A socket that is bound and then closed leaves a port with nothing listening, so request
		// 4 cannot connect. A failed connection must reach the engine as status -1 with an empty
		// body.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// With no method named, the request is expected to be sent as GET, as the echoed body
			// for id 1 shows.
			a.BeginHttpConnection(1, base + "/news");
			a.BeginHttpConnection_GET(2, base + "/missing");
			a.BeginHttpConnection_POST(3, base + "/score", "points=12");
			a.BeginHttpConnection_GET(4, "http://127.0.0.1:" + closed.getLocalPort() + "/");
			assertEquals("onHttpCompleted id=1 statusCode=200 body=GET /news ", Engine.await("onHttpCompleted id=1"));
			assertEquals("onHttpCompleted id=2 statusCode=404 body=GET /missing ", Engine.await("onHttpCompleted id=2"));
			assertEquals("onHttpCompleted id=3 statusCode=200 body=POST /score points=12", Engine.await("onHttpCompleted id=3"));
			assertEquals("onHttpCompleted id=4 statusCode=-1 body=", Engine.await("onHttpCompleted id=4"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localNotificationsAreScheduledShownRescheduledAndCancelled() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences kept = a.getSharedPreferences("CLocalNotification_Detail", Context.MODE_PRIVATE);
		long at = System.currentTimeMillis() + 60000;
		CLocalNotification local = new CLocalNotification(1L);
		local.SetNotification(5, at, "Time to play", "Play");
		// Each pending notification is kept under alarm_<id> as id, time, message and action
		// joined by commas.
		assertEquals("5," + at + ",Time to play,Play", kept.getString("alarm_5", null));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		shadowOf(am).fireAlarm(alarm);
		idle();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(5);
		assertEquals("Time to play", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Time to play", shown.tickerText);
		assertEquals("norveNor", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertFalse(kept.contains("alarm_5"));

		local.SetNotification(6, at, "six", "Play");
		local.SetNotification(7, at + 1, "seven", "Play");
		local.SetNotification(8, at + 2, "eight, with a comma", "Play");
		// Cancelling every alarm by hand leaves only the kept records, so the boot broadcast must
		// rebuild the alarms from them.
		for (ShadowAlarmManager.ScheduledAlarm lost : shadowOf(am).getScheduledAlarms()) {
			am.cancel(lost.operation);
		}
		a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Only six and seven are scheduled again; the message of 8 contains a comma, and that
		// entry is not rescheduled.
		assertEquals(Arrays.asList("six", "seven"), scheduledMessages(am));
		local.CancelNotifications(6, 0);
		local.CancelNotification(6);
		// After both calls, 6 has neither alarm nor record while 7 stays scheduled, so neither
		// call reaches beyond id 6.
		assertEquals(Arrays.asList("seven"), scheduledMessages(am));
		assertFalse(kept.contains("alarm_6"));
		// Starting at 7 with a count of 2 must leave no alarm and no record at all, the leftover
		// record for 8 included.
		local.CancelNotifications(7, 2);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertEquals(Collections.emptySet(), kept.getAll().keySet());
		local.CleanNotificationArea();
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * The messages are sorted in reverse order so the result does not depend on the order the
	 * shadow reports alarms; "six" then sorts before "seven".
	 */
	static List<String> scheduledMessages(AlarmManager am) {
		List<String> messages = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			messages.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
		}
		Collections.sort(messages, Collections.reverseOrder());
		return messages;
	}

	static final String CC50 = "com.quanemex.winnerclub.cc50";

	/**
	 * The payload sets the developer payload and also the token and signature, so paid("order-1")
	 * has token tok-order-1 and signature sig-order-1.
	 */
	static Purchase paid(String payload) throws Exception {
		return new Purchase("inapp", "{\"productId\":\"" + CC50 + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"tok-" + payload + "\"}", "sig-" + payload);
	}

	@Test
	public void storeSetsUpBuysUnpaidConsumesAPaidPurchaseRestoresAndLoadsTheIapAd() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		CStoreManager store = new CStoreManager(7);
		idle();
		assertTrue(store.mOnInit);
		// The store must be the only entry in the activity's result-handler list, which is reached
		// by reflection.
		Field handlers = dqActivity.class.getDeclaredField("mActivityResultHandlers");
		handlers.setAccessible(true);
		assertEquals(Arrays.asList(store), handlers.get(a));

		store.BuyRequest(CC50, "order-1");
		idle();
		// The billing helper answers every purchase flow with billing unavailable, so onPurchasing
		// is followed by onPurchaseFailed.
		assertEquals(Arrays.asList("onPurchasing instance=7", "onPurchaseFailed instance=7"), Engine.log());
		ShadowLog.clear();
		// The billing service's part in a paid purchase, played by this test.
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), paid("order-1"));
		idle();
		// The helper's inventory owns nothing, so a restore adds only onRestoreFinished after the
		// paid purchase's onPurchased.
		store.RestoreRequest();
		idle();
		assertEquals(Arrays.asList("onPurchased instance=7 signature=sig-order-1 originalJson=" + paid("order-1").getOriginalJson()
				+ " token=tok-order-1 developerPayload=order-1", "onRestoreFinished instance=7"), Engine.log());

		store.ShowGoogleIapAdsVideo();
		idle();
		List<String> ads = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
			ads.add(item.msg);
		}
		assertTrue(ads.toString(), ads.contains("Starting ad request."));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void purchaseResultsThatFailOrDoNotVerify() throws Exception {
		AndroidHost.launch();
		CStoreManager store = new CStoreManager(7);
		idle();
		store.BuyRequest(CC50, "order-2");
		idle();
		ShadowLog.clear();
		// The purchase is valid except that its developer payload does not match the pending
		// order-2, and it is reported as a failure.
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), paid("forged"));
		idle();
		// Only response 7 with a purchase matching order-2 counts as purchased; 7 without a
		// purchase and 6 with a matching one both fail.
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(6, "Error"), paid("order-2"));
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), paid("order-2"));
		idle();
		assertEquals(Arrays.asList("onPurchaseFailed instance=7", "onPurchaseFailed instance=7", "onPurchaseFailed instance=7",
				"onPurchased instance=7 signature=sig-order-2 originalJson=" + paid("order-2").getOriginalJson()
				+ " token=tok-order-2 developerPayload=order-2"), Engine.log());
	}

	@Test
	public void rewardedVideosPlayThroughTheAdNetworks() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		final List<String> seen = new ArrayList<String>();
		// All three networks record into one list, so the final check covers which events fire and
		// their order across the networks.
		UnityAds.setListener(new IUnityAdsListener() {
			public void onHide() { seen.add("unity hide"); }
			public void onShow() { seen.add("unity show"); }
			public void onVideoStarted() { seen.add("unity started"); }
			public void onVideoCompleted(String key, boolean skipped) { seen.add("unity completed " + key + " skipped=" + skipped); }
			public void onFetchFailed() {}
			public void onFetchCompleted() {}
		});
		// The activity's own AdColony listener is kept and called from the wrapper, so the game
		// still gets its callbacks while the test records them.
		final AdColonyAdListener game = a.adColonyAdListener;
		a.adColonyAdListener = new AdColonyAdListener() {
			public void onAdColonyAdAttemptFinished(AdColonyAd ad) { seen.add("adcolony finished shown=" + ad.shown()); game.onAdColonyAdAttemptFinished(ad); }
			public void onAdColonyAdStarted(AdColonyAd ad) { seen.add("adcolony started"); game.onAdColonyAdStarted(ad); }
		};
		a.vunglePub.setEventListeners(new EventListener() {
			public void onVideoView(boolean completed, int watched, int duration) { seen.add("vungle viewed completed=" + completed); }
			public void onAdStart() { seen.add("vungle start"); }
			public void onAdEnd(boolean clicked) { seen.add("vungle end"); }
			public void onAdPlayableChanged(boolean playable) {}
			public void onAdUnavailable(String reason) { seen.add("vungle unavailable"); }
		});
		a.ShowUnityAdsVideo();
		a.ShowAdColonyVideo();
		a.ShowVungleVideo();
		// No idling happens before this check, so each show call must finish its whole event
		// sequence before it returns.
		assertEquals(Arrays.asList("unity show", "unity started", "unity completed rewardedVideo skipped=false", "unity hide",
				"adcolony started", "adcolony finished shown=true", "vungle start", "vungle viewed completed=true", "vungle end"), seen);
	}

	@Test
	public void withoutPlayServicesPushRegistrationShowsTheResolutionDialog() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		CPushNotificationRegister.Initialize(77L);
		CPushNotificationRegister.StartRegistration();
		idle();
		AlertDialog resolve = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(resolve.isShowing());
		assertEquals("Get Google Play services", shadowOf(resolve).getTitle());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("REG_ID"));
		assertEquals(Collections.emptyList(), Engine.log());
	}
}
