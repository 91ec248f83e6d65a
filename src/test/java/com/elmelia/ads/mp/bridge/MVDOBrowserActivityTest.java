/*
 * Follows an ad click into the browser activity: a touch on the ad view starts an intent for
 * MVDOBrowserActivity, which the test then builds itself and inspects. Its views are found by
 * position, a bar holding a title and a close button above a web view. The bar is checked against
 * the resolver's embededBrowserSettings for the key.
 */
package com.elmelia.ads.mp.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelia.ads.mp.Ads;
import com.elmelia.ads.mp.MVDOAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MVDOBrowserActivityTest {

	@Test
	public void clickingTheAdOpensTheBrowserOnItsPageWhichCloses() throws Exception {
		Ads.device();
		Ads.server.register("key-6");
		Ads ads = new Ads("key-6").load(new MVDOAdRequest());
		ads.ad().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The started intent is only recorded, so the activity is built from it by hand next.
		Intent intent = shadowOf(ads.activity).getNextStartedActivity();
		assertEquals(MVDOBrowserActivity.class.getName(), intent.getComponent().getClassName());

		MVDOBrowserActivity browser = Robolectric.buildActivity(MVDOBrowserActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout bar = (LinearLayout) layout.getChildAt(0);
		TextView title = (TextView) bar.getChildAt(0);
		Button close = (Button) bar.getChildAt(1);
		// The web view loads the ad's landing page on the same server.
		assertEquals(Ads.server.url() + "/landing/key-6", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
		// The bar as the app resolver's embededBrowserSettings gave it.
		assertEquals("Sponsored for key-6", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(Color.parseColor("#1E3A5F"), ((ColorDrawable) bar.getBackground()).getColor());
		// The close button's height is 30 dp turned into pixels with rounding: at density 1.5 that
		// gives 45.
		assertEquals((int) (30 * browser.getResources().getDisplayMetrics().density + 0.5f), close.getLayoutParams().height);
		assertFalse(browser.isFinishing());
		close.performClick();
		// Clicking close finishes the activity.
		assertTrue(browser.isFinishing());
	}
}
