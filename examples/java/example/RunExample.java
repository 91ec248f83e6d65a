/*
 * Runs the example app (VideoActivity) under Robolectric against the stand-in ad server, the
 * player pointed at it with MVDOAdUtil.changeAppResolverUrl. It plays the video views' part (a
 * VideoView plays nothing here): the ad is prepared and completes, then the main content is
 * prepared. Prints what happened: the ad received, the server's requests and tracker hits, and
 * the main content started. Run by: mvn -q -B test-compile exec:exec@example
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import adserver.AdServer;
import com.elmelia.ads.mp.MVDOAdUtil;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RunExample {

	public static void main(String[] args) {
		AndroidHost.run(RunExample.class);
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		server.register(VideoActivity.AD_UNIT_ID);
		MVDOAdUtil.changeAppResolverUrl(server.url());
		// The device: Wi-Fi up, an Android id, the manifest's permissions granted.
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

		Intent launch = new Intent(app, VideoActivity.class).setData(Uri.parse("file:///sdcard/Movies/feature.mp4"));
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, launch).setup().get();
		ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		awaitLog("ad");
		VideoView ad = (VideoView) player.getChildAt(0);
		WebView overlay = (WebView) player.getChildAt(1);
		System.out.println("ad video: " + shadowOf(ad).getVideoPath() + ", under an overlay page of "
				+ shadowOf(overlay).getLastLoadDataWithBaseURL().data.length() + " chars");

		shadowOf(ad).setDuration(15000);
		shadowOf(ad).getOnPreparedListener().onPrepared(null);
		System.out.println("ad prepared (15 s), the page was called: " + shadowOf(overlay).getLastLoadedUrl());
		shadowOf(ad).getOnCompletionListener().onCompletion(null);
		System.out.println("ad completed, the page was called: " + shadowOf(overlay).getLastLoadedUrl());
		VideoView main = null;
		for (int i = 0; i < player.getChildCount(); i++)
			if (player.getChildAt(i) instanceof VideoView) main = (VideoView) player.getChildAt(i);
		shadowOf(main).getOnPreparedListener().onPrepared(null);
		awaitLog("main content prepared");
		long end = System.currentTimeMillis() + 5000;
		while (server.hits("complete").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		System.out.println("main content " + shadowOf(main).getVideoURIString() + " playing: "
				+ (shadowOf(main).getCurrentVideoState() == ShadowVideoView.START));
		System.out.println("requests the stand-in ad server answered:");
		for (String request : server.requests) System.out.println("  " + request);
		server.stop();
	}

	/** Runs the main looper until the example app logged a line starting with text, and prints its lines. */
	private static void awaitLog(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (ShadowLog.getLogsForTag(VideoActivity.TAG).stream().noneMatch(item -> item.msg.startsWith(text))) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the app never logged " + text);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(VideoActivity.TAG)) System.out.println("app: " + item.msg);
		ShadowLog.clear();
	}
}
