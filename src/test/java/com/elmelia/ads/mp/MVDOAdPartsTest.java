/*
 * Exercises the SDK's smaller pieces one at a time: the target-parameter string built from a
 * request and device data, the error, resolver plist and VAST parsers, the fetch URL, parcelling
 * of an ad config, and the Moat tracker and detached Bluekai web view set up during playback.
 * Ads.device() prepares the device and resets the resolver map before the tests that rely on it.
 * ShadowLoadedWebView records every web view given data to load, so the last test can count them
 * and find the one outside the player.
 */
package com.elmelia.ads.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import adserver.AdServer;
import com.moat.analytics.mobile.NativeVideoTracker;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MVDOAdPartsTest {

	@Test
	public void targetParametersJoinEveryValueSetWithTheAccountAndPhoneHashed() throws Exception {
		Activity activity = Ads.device();
		Location location = new Location("gps");
		location.setLatitude(12.5);
		location.setLongitude(77.25);
		// Month 4 in GregorianCalendar is May, which is why the expected birthday reads
		// 1990-05-01.
		MVDOAdRequest request = new MVDOAdRequest().setGender(MVDOAdRequest.MVDOGender.MALE)
				.setBirthday(new GregorianCalendar(1990, 4, 1)).setLocation(location).addKeyword("cars").addTestDevice("emulator");
		request.setAge("34");
		request.setMaritalStatus("single");
		request.setMetro("sfo");
		request.setEthnicity("na");
		request.setPostalCode("94105");
		request.setCurrPostal("94107");
		request.setDmaCode("807");
		request.setGeo("US");
		// Fields come in a fixed order, each followed by '|', whatever order the setters were
		// called in.
		String all = "sex=Male|birthday=1990-05-01|latlong=12.5/77.25|keywords=cars|test_devices=emulator|age=34|maritalStatus=single"
				+ "|metro=sfo|ethnicity=na|postalcode=94105|currpostal=94107|dmacode=807|geo=US|";
		// geoType is always appended last: 1 here with a location and other data, 3 when geo is
		// the only field set, 2 for an empty request.
		assertEquals(all + "geoType=1", MVDOAdUtil.getStringFinalTargetParams(request, activity));
		MVDOAdRequest geoOnly = new MVDOAdRequest();
		geoOnly.setGeo("US");
		assertEquals("geo=US|geoType=3", MVDOAdUtil.getStringFinalTargetParams(geoOnly, activity));
		assertEquals("geoType=2", MVDOAdUtil.getStringFinalTargetParams(new MVDOAdRequest(), activity));

		// The device's account and, for an app holding READ_PHONE_STATE, its number go as md5 hashes.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.org", "com.google"));
		// Only once READ_PHONE_STATE is granted is the line number expected to appear as telhash;
		// the expected hashes are compared exactly as given, as 32 upper-case hex digits.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
		assertEquals("emailhash=572C3489EA700045927076136A969E27|telhash=B61167AF17E429DF18449C31CDC45904|geoType=2",
				MVDOAdUtil.getStringFinalTargetParams(new MVDOAdRequest(), activity));
	}

	@Test
	public void documentsAreReadByTheirRules() throws Exception {
		// ERRORCODE written in capitals is still read as the code.
		MVDOErrorData error = MVDOErrorParser.parseError("<error><ERRORCODE>203</ERRORCODE><errorReason>No ad</errorReason></error>");
		assertEquals("203", error.getErrorCode());
		assertEquals("No ad", error.getErrorMessage());
		// A document with no errorReason gives a null message rather than an empty one.
		assertNull(MVDOErrorParser.parseError("<error><errorCode>201</errorCode></error>").getErrorMessage());

		// Clearing the map first shows that getConfiguration returns null before any resolver
		// document has been read.
		MVDOAppResolverData.mPlistHashMap = null;
		assertNull(MVDOAppResolverData.getConfiguration("embededBrowserSettings.text"));
		// The plist mixes strings, integers, arrays and a dict nested two levels deep, and ends
		// with a key after that dict, so parsing must resume at the outer level.
		MVDOAppResolverData.initialize(new ByteArrayInputStream(("<plist version=\"1.0\"><dict>"
				+ "<key>adURLMPSDK</key><string>http://ads.example/ad</string><key>refresh</key><integer>30</integer>"
				+ "<key>hosts</key><array><string>a.example</string><string>b.example</string></array>"
				+ "<key>sizes</key><array><integer>15</integer><integer>30</integer></array>"
				+ "<key>embededBrowserSettings</key><dict><key>text</key><string>Ads</string>"
				+ "<key>style</key><dict><key>bgColor</key><string>#102030</string></dict></dict>"
				+ "<key>after</key><string>last</string></dict></plist>").getBytes("UTF-8")));
		assertEquals("http://ads.example/ad", MVDOAppResolverData.getConfiguration("adURLMPSDK"));
		assertEquals(Integer.valueOf(30), MVDOAppResolverData.getConfigurationInteger("refresh"));
		assertEquals(Integer.valueOf(5), MVDOAppResolverData.getConfigurationIntegerWithDefault("none", 5));
		assertEquals("fallback", MVDOAppResolverData.getConfigurationWithDefault("none", "fallback"));
		assertArrayEquals(new String[] { "a.example", "b.example" }, MVDOAppResolverData.getArrayConfiguration("hosts"));
		// An integer array comes back as a List of Integer, while the string array above is read
		// as String[].
		assertEquals(Arrays.asList(15, 30), MVDOAppResolverData.getConfigurationObject("sizes"));
		// Dotted keys walk down nested dicts; embededBrowserSettings.style.bgColor goes two dicts
		// deep.
		assertEquals("Ads", MVDOAppResolverData.getConfiguration("embededBrowserSettings.text"));
		assertEquals("#102030", MVDOAppResolverData.getConfiguration("embededBrowserSettings.style.bgColor"));
		assertEquals(Collections.singletonMap("bgColor", "#102030"), MVDOAppResolverData.getHashConfiguration("embededBrowserSettings.style"));
		assertEquals("last", MVDOAppResolverData.getConfiguration("after"));
		// Without a user agent the request still fills every other field
		String fetch = MVDOUrlBuilder.getAdFetchURL("k1", RuntimeEnvironment.getApplication(), "{}", new MVDOAdRequest());
		// The URL is expected to contain no '[vdo_' text at all, with ua=na standing where a user
		// agent would go.
		assertTrue(fetch, fetch.contains("&dif=dpid&ua=na&cb=") && !fetch.contains("[vdo_"));
		// A second resolver document updates the first
		MVDOAppResolverData.initialize(new ByteArrayInputStream(("<plist version=\"1.0\"><dict><key>refresh</key><integer>60</integer>"
				+ "</dict></plist>").getBytes("UTF-8")));
		// refresh takes the new 60 while 'after', absent from the second document, keeps its old
		// value, so initialize merges into the existing map.
		assertEquals(Integer.valueOf(60), MVDOAppResolverData.getConfigurationInteger("refresh"));
		assertEquals("last", MVDOAppResolverData.getConfiguration("after"));

		// The first MediaFile is the one picked; tracking type 2 yields only the start URL, not
		// creativeView.
		MVDOVastXmlParser vast = new MVDOVastXmlParser(null, url -> { }, "<VAST><Ad><InLine><Creatives><Creative><Linear>"
				+ "<TrackingEvents><Tracking event=\"creativeView\">http://t/v</Tracking><Tracking event=\"start\">http://t/s</Tracking></TrackingEvents>"
				+ "<MediaFiles><MediaFile>http://m/hd.mp4</MediaFile><MediaFile>http://m/sd.mp4</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives></InLine></Ad></VAST>");
		assertEquals("http://m/hd.mp4", vast.getMediaFileUrl());
		assertEquals(Arrays.asList("http://t/s"), vast.getTrackingByType(2));
		// Type 7 and the impression list come back as empty lists rather than null.
		assertTrue(vast.getTrackingByType(7).isEmpty() && vast.getImpressionTrackerUrl().isEmpty());

		MVDOAdConfig config = new MVDOAdConfig();
		config.setAdHtml("<div>ad</div>");
		config.setMraid(true);
		// The parcel is written, rewound to position 0, and read back through CREATOR, so both
		// fields must survive the round trip.
		Parcel parcel = Parcel.obtain();
		config.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MVDOAdConfig read = MVDOAdConfig.CREATOR.createFromParcel(parcel);
		assertEquals("<div>ad</div>", read.getAdHtml());
		assertTrue(read.isMraid());
	}

	/** Keeps every web view that was given data to load. */
	@Implements(WebView.class)
	public static class ShadowLoadedWebView extends ShadowWebView {
		/**
		 * Static, so the list outlives each shadow instance; every test using it clears it first.
		 */
		static final List<WebView> loaded = new ArrayList<WebView>();
		@RealObject WebView real;

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			// The real WebView is kept, not the shadow, so the test can compare it with the
			// player's overlay and check its parent.
			loaded.add(real);
		}
	}

	@Test
	@Config(shadows = ShadowLoadedWebView.class)
	public void moatTracksTheAdWhenItsFlagIsOnAndBluekaiRunsDetached() throws Exception {
		Ads.device();
		ShadowLoadedWebView.loaded.clear();
		AdServer.Ad ad = Ads.server.register("key-8");
		// moat set to On enables the tracker; the partner code and ad ids asserted below each
		// carry the key as a suffix.
		ad.moat = "On";
		ad.bluekai = "<script>var bk = 'segment-17';</script>";
		Ads ads = new Ads("key-8").load(new MVDOAdRequest());
		MediaPlayer mp = new MediaPlayer();
		shadowOf(ads.ad()).setDuration(4000);
		// The tracker is expected only after the ad is prepared, bound to the MediaPlayer passed
		// to onPrepared and to the ad's VideoView.
		shadowOf(ads.ad()).getOnPreparedListener().onPrepared(mp);
		NativeVideoTracker moat = ReflectionHelpers.getField(ads.player, "mMoatVideoTracker");
		assertEquals("partner-key-8", moat.getPartnerCode());
		Map<String, String> ids = new HashMap<String, String>();
		for (String[] id : new String[][] { { "level1", "advertiser" }, { "level2", "campaign" }, { "level3", "line" },
				{ "level4", "creative" }, { "slicer1", "app" }, { "slicer2", "preroll" } })
			ids.put(id[0], id[1] + "-key-8");
		assertEquals(ids, moat.getAdIds());
		assertSame(mp, moat.getPlayer());
		assertSame(ads.ad(), moat.getView());
		shadowOf(ads.ad()).getOnCompletionListener().onCompletion(mp);
		// Completion is reported to the tracker as a single AdVideoComplete event.
		assertEquals(Collections.singletonList(Collections.singletonMap("type", "AdVideoComplete")), moat.getEvents());

		// The Bluekai script runs in a web view of its own, outside the player.
		assertEquals(2, ShadowLoadedWebView.loaded.size());
		// The overlay and the Bluekai view may load in either order, so whichever one is not the
		// overlay is taken as the Bluekai view.
		WebView bluekai = ShadowLoadedWebView.loaded.get(ShadowLoadedWebView.loaded.get(0) == ads.overlay() ? 1 : 0);
		assertEquals(ad.bluekai, shadowOf(bluekai).getLastLoadDataWithBaseURL().data);
		assertNull(bluekai.getParent());

		// Moat off, no Bluekai: no tracker, no other web view.
		Ads.server.register("key-8b");
		// key-8b is registered without setting moat or bluekai.
		ads = new Ads("key-8b").load(new MVDOAdRequest());
		shadowOf(ads.ad()).getOnPreparedListener().onPrepared(mp);
		assertNull(ReflectionHelpers.getField(ads.player, "mMoatVideoTracker"));
		// The count rises by only one, to 3: the new player's overlay, so no Bluekai view was
		// made.
		assertEquals(3, ShadowLoadedWebView.loaded.size());
	}
}
