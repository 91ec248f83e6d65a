package com.elmelia.ads.mp.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elmelia.ads.mp.Ads;
import com.elmelia.ads.mp.MVDOAdRequest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MVDOWebViewTest {

	/** Plays the overlay page's part: follows its link with this text, as a tap on it would. */
	private static void tap(MVDOWebView overlay, String text) {
		Matcher link = Pattern.compile("href=\"(mraid://[^\"]+)\"[^>]*>" + text + "<")
				.matcher(shadowOf(overlay).getLastLoadDataWithBaseURL().data);
		assertTrue(text, link.find());
		assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, link.group(1).replace("&amp;", "&")));
	}

	/** Loads an ad whose main content and ad video are prepared; the ad is 8 s long. */
	private static Ads play() {
		Ads ads = new Ads("key-5").load(new MVDOAdRequest());
		shadowOf(ads.main()).getOnPreparedListener().onPrepared(null);
		shadowOf(ads.ad()).setDuration(8000);
		shadowOf(ads.ad()).getOnPreparedListener().onPrepared(null);
		return ads;
	}

	@Test
	public void overlayCommandsReachThePlayerAndItsTimesReachThePage() throws Exception {
		Ads.device();
		Ads.server.register("key-5");
		Ads ads = play();
		MVDOWebView overlay = ads.overlay();
		ShadowWebView page = shadowOf(overlay);
		ShadowVideoView ad = shadowOf(ads.ad());
		assertEquals("javascript:fireVideoFlag(0)", page.getLastLoadedUrl());
		ad.getOnPreparedListener().onPrepared(null);
		assertEquals("javascript:fireTotalTime(8)", page.getLastLoadedUrl());
		ads.ad().seekTo(2000);
		Ads.await(() -> "javascript:fireCurrentTime(2)".equals(page.getLastLoadedUrl()));

		// Only mraid:// urls are commands (an unknown one is dropped); other urls load as usual.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(overlay, "mraid://rewind"));
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(overlay, "https://news.example/"));
		assertNull(shadowOf(ads.activity).getNextStartedActivity());
		tap(overlay, "Learn more");
		Intent browser = shadowOf(ads.activity).getNextStartedActivity();
		assertEquals(MVDOBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(Ads.server.url() + "/landing/key-5", browser.getStringExtra("extra_url"));

		// Auto close off: the ad and its page stay up after the ad ends, the main content waits.
		tap(overlay, "Keep open");
		ad.getOnCompletionListener().onCompletion(null);
		assertEquals("javascript:fireVideoFlag(1)", page.getLastLoadedUrl());
		assertNull(ads.main().getParent());
		assertSame(ads.player, overlay.getParent());

		// Another ad from the page (url, video id): downloaded and played, its trackers name the id.
		String first = ad.getVideoPath();
		tap(overlay, "Watch again");
		Ads.await(() -> !first.equals(ad.getVideoPath()));
		assertTrue(new String(Files.readAllBytes(Paths.get(ad.getVideoPath())), "UTF-8").startsWith("stand-in video of key-5"));
		assertEquals(ShadowVideoView.START, ad.getCurrentVideoState());
		ad.getOnPreparedListener().onPrepared(null);
		Ads.await(() -> Ads.server.hits("start").stream().anyMatch(hit -> hit.startsWith("key-5/start/ad-key-5/replay-key-5/px.gif?ts=")));

		tap(overlay, "Close");
		assertSame(ads.player, ads.main().getParent());
		assertNull(overlay.getParent());
		assertEquals(ShadowVideoView.START, shadowOf(ads.main()).getCurrentVideoState());

		// Skip: the ad goes, the skip tracker is hit and the main content starts.
		ads = play();
		tap(ads.overlay(), "Skip ad");
		Ads.await(() -> Ads.server.hits("skip").size() == 1);
		assertNull(ads.ad().getParent());
		assertSame(ads.player, ads.main().getParent());
		assertEquals(ShadowVideoView.START, shadowOf(ads.main()).getCurrentVideoState());
		assertTrue(ads.player.isPlaying());
		ads.player.pause();
		assertFalse(ads.player.isPlaying());
	}
}
