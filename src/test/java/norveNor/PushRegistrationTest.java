/*
 * Checks push messaging on a device where Google Play services reports itself available.
 * Registration must store an id in the default preferences and pass it to the engine. A GCM
 * receive broadcast must reach GcmIntentService and become a status-bar notification.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device with Google Play services. GooglePlayServicesUtil asks its base class, which the shadow
 * answers for (GooglePlayServicesUtil itself names the support library's Fragment, which is not on
 * the class path, so it cannot be shadowed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushRegistrationTest.PlayServicesPresent.class)
public class PushRegistrationTest {

	/**
	 * Every call to this class's static availability check returns SUCCESS, whatever context is
	 * passed.
	 */
	@Implements(className = "com.google.android.gms.common.zze")
	public static class PlayServicesPresent {
		@Implementation
		public static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	@Test
	public void registrationSavesTheIdAndHandsItToTheEngine() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		// The number given to Initialize comes back as cppinstance in the engine line: 77 in,
		// cppinstance=77 out.
		CPushNotificationRegister.Initialize(77L);
		CPushNotificationRegister.StartRegistration();
		String line = Engine.await("onRegistCompleted");
		String regId = PreferenceManager.getDefaultSharedPreferences(a).getString("REG_ID", "");
		// The id is not fixed, so it is read back from preferences; it must be non-empty and match
		// the id in the engine line.
		assertTrue(regId.length() > 0);
		assertEquals("onRegistCompleted cppinstance=77 regId=" + regId, line);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void gcmMessageBecomesANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New stage!"));
		// Idling delivers the broadcast to its receiver, which starts the service; the started
		// intent is then taken from the application's shadow.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		CPushNotificationRegister.GcmIntentService service = Robolectric.buildService(CPushNotificationRegister.GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The notification is looked up by the app icon's resource id, so the service must post
		// under that id.
		Notification shown = shadowOf(nm).getNotification(app.getApplicationInfo().icon);
		assertEquals("New stage!", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("norveNor", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.DEFAULT_ALL, shown.defaults);

		// A deleted_messages intent must not replace the shown notification, even though it
		// carries its own message.
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("message", "x"));
		assertEquals("New stage!", shadowOf(nm).getNotification(app.getApplicationInfo().icon).extras.getString(Notification.EXTRA_TEXT));
	}
}
