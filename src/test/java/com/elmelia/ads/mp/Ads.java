package com.elmelia.ads.mp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.VideoView;

import adserver.AdServer;
import com.elmelia.ads.mp.bridge.MVDOWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the device's part (Wi-Fi, an Android id, the manifest's permissions granted), the
 * stand-in ad server the player is pointed at, and a player in an activity loading an ad, with
 * its listener's calls kept. The player's own video and overlay views are read from its fields.
 */
public class Ads {
	public static final String DEVICE_ID = "5f3a9c0e11d2b7a4";
	public static AdServer server;
	public final Activity activity = device();
	public final MVDOMediaPlayer player;
	public final List<String> calls = new ArrayList<String>();

	public static Activity device() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		try {
			if (server == null) server = new AdServer();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		MVDOAdUtil.changeAppResolverUrl(server.url());
		MVDOAppResolverData.mPlistHashMap = null;
		return activity;
	}

	/** Builds and shows the player for key, with a main content video and a listener. */
	public Ads(String key) {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		player = new MVDOMediaPlayer(activity, key);
		player.setVideoPath("file:///sdcard/content-" + key + ".mp4");
		player.setAdListener(new MVDOAdListener() {
			public void onReceiveAd(MVDOAd ad) { calls.add("received"); }
			public void onFailedToReceiveAd(MVDOAd ad, MVDOAdRequest.MVDOErrorCode code) { calls.add(code.name()); }
			public void onPresentScreen(MVDOAd ad) {}
			public void onDismissScreen(MVDOAd ad) {}
			public void onLeaveApplication(MVDOAd ad) {}
		});
		activity.setContentView(player);
	}

	/** Loads an ad and waits for its outcome. */
	public Ads load(MVDOAdRequest request) {
		player.loadAd(request);
		// The fetch is over once the main content's view exists (the last step before onReceiveAd).
		await(() -> !calls.isEmpty() && main() != null);
		return this;
	}

	public VideoView ad() {
		return ReflectionHelpers.getField(player, "mAdVideoView");
	}

	public VideoView main() {
		return ReflectionHelpers.getField(player, "mVideoView");
	}

	public MVDOWebView overlay() {
		return ReflectionHelpers.getField(player, "mWebView");
	}

	/** Runs the main looper until done holds (10 s at most). */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
