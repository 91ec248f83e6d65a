/*
 * Covers the media player's life: setup from code and from a layout's attributes, fetching and
 * playing an ad ahead of the main content, and how controls and the app's listeners are split
 * between the ad and main views. The layout helper hand-builds a compiled XML document with one
 * element and its attributes, parses it through the platform's XmlBlock, and returns the parser
 * standing on that element, so the XML constructor sees typed attributes. logged searches log
 * lines under the MVDOAdUtil tag for setup warnings.
 */
package com.elmelia.ads.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.elmelia.ads.mp.bridge.MVDOBrowserActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MVDOMediaPlayerTest {

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MVDOAdUtil"))
			if (item.msg.contains(text)) return true;
		return false;
	}

	@Test
	public void initialisesFromCodeAndFromXml() throws Exception {
		// Reset so this constructor runs setup again instead of seeing an earlier test's flag.
		MVDOAdUtil.isInitialized = false;
		Activity activity = Ads.device();
		new MVDOMediaPlayer(activity, "key-1");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The key, process id and a start time are expected in default preferences even though
		// setup fails; the time need only be within a minute of now.
		assertEquals("key-1", prefs.getString("vdo_api_key", null));
		assertEquals(android.os.Process.myPid(), prefs.getInt("vdo_pid", 0));
		assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong("vdo_st", 0)) < 60000);
		// Without ACCESS_NETWORK_STATE, setup logs that warning and leaves isInitialized false;
		// the browser activity is still declared, so nothing is logged about it.
		assertFalse(MVDOAdUtil.isInitialized);
		assertTrue(logged("ACCESS_NETWORK_STATE permission must be define"));
		assertFalse(logged("MVDOBrowserActivity"));

		// A layout declaring the player, with the permissions granted: it loads an ad on create.
		ShadowLog.clear();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		Ads.server.register("key-2");
		// testDevices 'TEST_EMULATOR, ', trailing comma and all, is expected to reach the server
		// as test_devices=emulator in tp.
		MVDOMediaPlayer player = new MVDOMediaPlayer(activity, layout("adUnitId", "key-2", "loadAdOnCreate", "true", "testDevices", "TEST_EMULATOR, "));
		assertTrue(MVDOAdUtil.isInitialized);
		assertFalse(logged("must"));
		assertEquals("key-2", PreferenceManager.getDefaultSharedPreferences(activity).getString("vdo_api_key", null));
		// loadAdOnCreate true starts a fetch with no loadAd call; its end is awaited through the
		// main view field being set.
		Ads.await(() -> ReflectionHelpers.getField(player, "mVideoView") != null);
		assertTrue(Ads.server.requests.stream().anyMatch(r -> r.startsWith("/adserver/ad?ak=key-2&") && r.contains("&tp=test_devices%3Demulator%7CgeoType%3D2&")));
		try {
			// A layout without adUnitId must throw a RuntimeException with this exact message.
			new MVDOMediaPlayer(activity, layout("testDevices", "dev-1"));
			throw new AssertionError("no adUnitId accepted");
		} catch (RuntimeException e) {
			assertEquals("Required XML attribute \"adUnitId\" missing", e.getMessage());
		}
		// Removing the browser activity from the package manager makes the next setup log that it
		// could not be found.
		shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MVDOBrowserActivity.class));
		new MVDOMediaPlayer(activity, "key-1");
		assertTrue(logged("Could not find com.elmelia.ads.mp.bridge.MVDOBrowserActivity"));
	}

	/**
	 * The attributes of a layout element declaring the player with ads:NAME="VALUE" pairs, compiled
	 * as aapt compiles a layout (binary XML; "true"/"false" typed as booleans).
	 */
	private static AttributeSet layout(String... pairs) throws Exception {
		// Pool order fixes string indices: 0 the namespace URI, 1 the prefix, 2 the element name,
		// then each attribute name at 3+2i and its value at 4+2i.
		List<String> pool = new ArrayList<String>(Arrays.asList("http://schemas.android.com/apk/lib/com.elmelia.ads.mp", "ads", "view"));
		pool.addAll(Arrays.asList(pairs));
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 3).putShort((short) 8).putInt(0);
		// The pool header is 28 bytes (two shorts, six ints); string data starts after one 4-byte
		// offset per string, so 9 strings start at 28 + 36 = 64.
		b.putShort((short) 1).putShort((short) 28).putInt(0).putInt(pool.size()).putInt(0).putInt(0).putInt(28 + 4 * pool.size()).putInt(0);
		int offset = 0;
		for (String s : pool) {
			b.putInt(offset);
			// Each string takes a 2-byte length, 2 bytes per char and a 2-byte terminator: 'ads'
			// takes 4 + 6 = 10 bytes.
			offset += 4 + 2 * s.length();
		}
		for (String s : pool) {
			b.putShort((short) s.length());
			for (char c : s.toCharArray()) b.putChar(c);
			b.putShort((short) 0);
		}
		while (b.position() % 4 != 0) b.put((byte) 0);
		// The pool chunk began at byte 8, after the 8-byte document header, so its size is the
		// current position minus 8, stored in its size field at byte 12.
		b.putInt(12, b.position() - 8);
		int n = pairs.length / 2;
		b.putShort((short) 0x100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(0);
		// The element chunk's size is 36 bytes plus 20 per attribute: three pairs give 96.
		b.putShort((short) 0x102).putShort((short) 16).putInt(36 + 20 * n).putInt(1).putInt(-1).putInt(-1).putInt(2)
				.putShort((short) 20).putShort((short) 20).putShort((short) n).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		for (int i = 0; i < n; i++) {
			String value = pairs[2 * i + 1];
			// 'true' and 'false' are written with no raw string (-1), a boolean type and data -1
			// or 0; any other value points at its own pool string as both raw value and data.
			boolean bool = value.equals("true") || value.equals("false");
			b.putInt(0).putInt(3 + 2 * i).putInt(bool ? -1 : 4 + 2 * i).putShort((short) 8).put((byte) 0)
					.put((byte) (bool ? 0x12 : 0x03)).putInt(bool ? (value.equals("true") ? -1 : 0) : 4 + 2 * i);
		}
		b.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(2);
		b.putShort((short) 0x101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(0);
		// With every chunk written, the document's total size at byte 4 is set to the final
		// position.
		b.putInt(4, b.position());
		// The buffer is cut to the written length, since XmlBlock would otherwise parse the unused
		// zero bytes of the 4096.
		Object block = ReflectionHelpers.callConstructor(Class.forName("android.content.res.XmlBlock"),
				ReflectionHelpers.ClassParameter.from(byte[].class, Arrays.copyOf(b.array(), b.position())));
		XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
		while (parser.next() != XmlPullParser.START_TAG);
		return parser;
	}

	@Test
	public void loadsAnAdAndPlaysTheMainContentAfterIt() throws Exception {
		Ads.device();
		Ads.server.register("key-3");
		MVDOAdRequest request = new MVDOAdRequest().setGender(MVDOAdRequest.MVDOGender.FEMALE);
		request.setAppName("Demo App");
		request.setAdPosition(MVDOAdRequest.MVDOAdPosition.FULL_SCREEN);
		Ads ads = new Ads("key-3").load(request);
		assertEquals("[received]", ads.calls.toString());
		List<String> requests = new ArrayList<String>(Ads.server.requests);
		// The resolver request is found by its prefix, and the fetch and the media download must
		// follow as the next two requests, in that order.
		int resolver = requests.indexOf(requests.stream().filter(r -> r.startsWith("/adserver/appResolver.php?ver=mp1.4&di="
				+ Ads.DEVICE_ID + "&ak=key-3&nt=wifi&")).findFirst().get());
		String fetch = requests.get(resolver + 1);
		assertTrue(fetch, fetch.startsWith("/adserver/ad?ak=key-3&di=" + Ads.DEVICE_ID + "&dnt=0&caller=mpsdk&adFormat=preroll&"));
		// tp carries the URL-encoded target parameters sex=Female|geoType=2.
		assertTrue(fetch, fetch.contains("&tp=sex%3DFemale%7CgeoType%3D2&requester=na&dif=dpid&ua=Mozilla"));
		// FULL_SCREEN is sent as pos=7, and the device fields come from the Robolectric
		// environment.
		assertTrue(fetch, fetch.contains("&appName=Demo+App&") && fetch.contains("&pos=7&") && fetch.endsWith("&devicemodel=robolectric&deviceos=android&deviceosv=15"));
		assertEquals("/media/key-3", requests.get(resolver + 2));

		// The ad plays from the downloaded file, under its overlay; the main content waits.
		ShadowVideoView ad = shadowOf(ads.ad()), main = shadowOf(ads.main());
		assertTrue(new String(Files.readAllBytes(Paths.get(ad.getVideoPath())), "UTF-8").startsWith("stand-in video of key-3"));
		assertEquals(ShadowVideoView.START, ad.getCurrentVideoState());
		assertTrue(shadowOf(ads.overlay()).getLastLoadDataWithBaseURL().data.contains("function fireTotalTime"));
		assertEquals("file:///sdcard/content-key-3.mp4", main.getVideoURIString());
		main.getOnPreparedListener().onPrepared(null);
		// The main view is paused when prepared and kept out of the player while the ad runs.
		assertEquals(ShadowVideoView.PAUSE, main.getCurrentVideoState());
		assertNull(ads.main().getParent());
		ad.setDuration(15000);
		ad.getOnPreparedListener().onPrepared(null);
		// After the ad is prepared with a 15 s duration the overlay is visible.
		assertEquals(View.VISIBLE, ads.overlay().getVisibility());

		ad.getOnCompletionListener().onCompletion(null);
		// Completion swaps views: the ad and overlay leave the player, and the main view goes back
		// in and starts.
		assertSame(ads.player, ads.main().getParent());
		assertNull(ads.ad().getParent());
		assertNull(ads.overlay().getParent());
		assertEquals(ShadowVideoView.START, main.getCurrentVideoState());

		// An ad that fails to play lets the main content start at once.
		ads = new Ads("key-3").load(new MVDOAdRequest());
		shadowOf(ads.main()).getOnPreparedListener().onPrepared(null);
		// The error listener returns true, and the main content takes over just as after
		// completion.
		assertTrue(shadowOf(ads.ad()).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertSame(ads.player, ads.main().getParent());
		assertNull(ads.ad().getParent());
		assertEquals(ShadowVideoView.START, shadowOf(ads.main()).getCurrentVideoState());
	}

	@Test
	public void controlsActOnTheMainContentAndCallTheAppsListeners() throws Exception {
		Ads.device();
		Ads.server.register("key-4");
		Ads ads = new Ads("key-4");
		// Set before load; the main view's URI is then built from the package name and this
		// resource id.
		ads.player.setVideoId(42);
		ads.load(new MVDOAdRequest());
		assertEquals("android.resource://norveNor.app/42", shadowOf(ads.main()).getVideoURIString());
		List<String> app = new ArrayList<String>();
		ads.player.setOnPreparedListener(mp -> app.add("prepared"));
		ads.player.setOnCompletionListener(mp -> app.add("completed"));
		ads.player.setOnErrorListener((mp, what, extra) -> app.add("error " + what) );
		VideoView ad = ads.ad(), main = ads.main();
		shadowOf(main).setDuration(60000);
		ads.player.seekTo(5000);
		// Seeking and position act on the main view only; the ad view stays at 0.
		assertEquals(5000, ads.player.getCurrentPosition());
		assertEquals(0, ad.getCurrentPosition());
		assertEquals(60000, ads.player.getDuration());
		assertTrue(ads.player.isPlaying());
		ads.player.pause();
		// pause and start reach both views, but stopPlayback stops only the main content and
		// leaves the ad playing.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(ad).getCurrentVideoState());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(main).getCurrentVideoState());
		assertFalse(ads.player.isPlaying());
		ads.player.start();
		assertTrue(ad.isPlaying() && main.isPlaying());
		ads.player.stopPlayback();
		assertEquals(ShadowVideoView.STOP, shadowOf(main).getCurrentVideoState());
		assertTrue(ad.isPlaying());

		shadowOf(main).getOnPreparedListener().onPrepared(null);
		shadowOf(main).getOnCompletionListener().onCompletion(null);
		shadowOf(main).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		// The main view's callbacks are forwarded to the app's listeners in order, and after the
		// error the player ends up GONE.
		assertEquals("[prepared, completed, error 100]", app.toString());
		assertEquals(View.GONE, ads.player.getVisibility());
	}
}
