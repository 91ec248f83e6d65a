/*
 * Plays a wrapper ad whose VAST points at an inline ad and checks that each tracking event reaches
 * the server once per level, twice in all, and that each URL carries its level's ids, a ten-digit
 * timestamp, the device id and a 32-hex signature. hits waits on the main looper until the server
 * has an event count times, then asserts it has exactly that many, so a late extra hit can still
 * fail a later call.
 */
package com.elmelia.ads.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MVDOTrackerTaskTest {

	/** Waits until the server has count hits of each event, and no more. */
	private static void hits(int count, String... events) {
		for (String event : events) {
			Ads.await(() -> Ads.server.hits(event).size() >= count);
			assertEquals(event, count, Ads.server.hits(event).size());
		}
	}

	@Test
	public void trackersOfEveryWrapperLevelReachTheServerFilledAndSigned() throws Exception {
		Ads.device();
		Ads.server.register("inline-4");
		Ads.server.register("wrapper-4").wrap = "inline-4";
		Ads ads = new Ads("wrapper-4").load(new MVDOAdRequest());
		assertEquals("[received]", ads.calls.toString());
		VideoView ad = ads.ad();
		shadowOf(ads.main()).getOnPreparedListener().onPrepared(null);
		shadowOf(ad).setDuration(4000);
		shadowOf(ad).getOnPreparedListener().onPrepared(null);
		// onPrepared fires twice, yet impression and start must still arrive only once per level.
		shadowOf(ad).getOnPreparedListener().onPrepared(null);
		hits(2, "impression", "start");

		// Quartiles go by the whole seconds played, read every second: 1 of 4, then 3 of 4.
		ad.seekTo(1000);
		hits(2, "firstQuartile");
		assertEquals(0, Ads.server.hits("midpoint").size());
		ad.seekTo(3000);
		hits(2, "midpoint", "thirdQuartile");

		// Losing window focus pauses the ad and sends pause; regaining it restarts the ad and
		// sends resume.
		ads.player.dispatchWindowFocusChanged(false);
		hits(2, "pause");
		assertEquals(ShadowVideoView.PAUSE, shadowOf(ad).getCurrentVideoState());
		ads.player.dispatchWindowFocusChanged(true);
		hits(2, "resume");
		assertEquals(ShadowVideoView.START, shadowOf(ad).getCurrentVideoState());

		// A click counts once per focus period (coming back from the browser starts a new one).
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		hits(2, "click");
		ads.player.dispatchWindowFocusChanged(false);
		ads.player.dispatchWindowFocusChanged(true);
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// After a new focus period the next touch counts again, bringing click, pause and resume
		// to 4 each.
		hits(4, "click", "pause", "resume");

		shadowOf(ad).getOnCompletionListener().onCompletion(null);
		hits(2, "complete");
		// Completion sends no second round of the earlier events.
		hits(2, "impression", "start", "firstQuartile", "midpoint", "thirdQuartile");
		for (String event : Arrays.asList("impression", "complete", "click")) {
			for (String level : Arrays.asList("wrapper-4", "inline-4")) {
				assertTrue(Ads.server.hits(event).stream().anyMatch(hit -> hit.matches(level + "/" + event + "/ad-" + level + "/video-"
						+ level + "/px.gif\\?ts=\\d{10}&di=" + Ads.DEVICE_ID + "&t=[0-9a-f]{32}")));
			}
		}
	}
}
