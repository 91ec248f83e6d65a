/*
 * Checks that each way an ad fetch can fail reaches the listener as exactly one error code, and
 * that the player is then left with no ad view and its main content playing. The server is given
 * keys that are unknown, unfilled, a wrapper chain ending in no fill, or a wrapper pointing at a
 * media path. The helper fail loads each case through Ads and returns the listener's recorded
 * calls as a string.
 */
package com.elmelia.ads.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MVDOAdFetcherTaskTest {

	/** Loads an ad for key and returns the listener's calls once the main content plays alone. */
	private static String fail(String key, MVDOAdRequest request, boolean online) {
		Ads ads = new Ads(key);
		// Clearing the active network makes the device look offline; the last case expects this to
		// end in NETWORK_ERROR.
		if (!online)
			shadowOf((ConnectivityManager) ads.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ads.load(request);
		assertNull(ads.ad());
		assertSame(ads.player, ads.main().getParent());
		// The main view is only expected to start once it reports prepared, so its listener is
		// fired by hand.
		shadowOf(ads.main()).getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadowOf(ads.main()).getCurrentVideoState());
		return ads.calls.toString();
	}

	@Test
	public void failuresReachTheListenerOnceAndTheMainContentPlaysAlone() throws Exception {
		Ads.device();
		Ads.server.register("known");
		Ads.server.register("empty").fill = false;
		Ads.server.register("chain").wrap = "empty";
		Ads.server.register("misfiled").wrap = Ads.server.url() + "/media/known";

		assertEquals("[INVALID_REQUEST]", fail("unknown", new MVDOAdRequest(), true));
		// A keyword holding '|', the character that joins target parameters, is expected to be
		// refused as INVALID_REQUEST even for a registered key.
		assertEquals("[INVALID_REQUEST]", fail("known", new MVDOAdRequest().addKeyword("cars|bikes"), true));
		assertEquals("[NO_FILL]", fail("empty", new MVDOAdRequest(), true));
		assertEquals("[NO_FILL]", fail("chain", new MVDOAdRequest(), true));
		assertEquals("[INTERNAL_ERROR]", fail("misfiled", new MVDOAdRequest(), true));
		assertEquals("[NETWORK_ERROR]", fail("known", new MVDOAdRequest(), false));
	}
}
