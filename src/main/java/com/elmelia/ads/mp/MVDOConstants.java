/*
 * Shared SDK values: intent-extra and preference keys, request URL templates, and enums whose
 * toString gives short wire names. The mutable statics are global state: bgColor, txtColor and
 * titleTxt start at the defaults here and are overwritten by MVDOAppResolverTask when the resolver
 * configuration supplies them.
 */
package com.elmelia.ads.mp;

import android.graphics.Color;

public class MVDOConstants {
	static final String EXTRA_AD_CONFIG = "extra_ad_config";
	static final String EXTRA_API_KEY = "extra_api_key";

	public static final String URL_EXTRA = "extra_url";

	// Preference key
	public static final String PREF_KEY_API_KEY = "vdo_api_key";

	public enum AdType {
		BANNER {
			@Override
			public String toString() {
				return "banner";
			}
		},
		INTERSTITIAL {
			@Override
			public String toString() {
				return "interstitial";
			}
		}
	}

	public static boolean isTestAdFetchURL = false;

	/**
	 * The bracketed tokens are placeholders that must be filled before the request is sent; the
	 * other parameters are fixed.
	 */
	public static String URL_APP_RESOLVER = "http://serve.adplatform.example/adserver/appResolver.php"
			+ "?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]"
			+ "&al=0.0&lo=0.0&lt=0.0"
			+ "&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]&platform=android";

	public static String URL_AD_FETCHER = "http://qa.adplatform.example/files/videos/84339a6e42d8eb93b3366b14eae83139_a.mp4";

	public static final String SDK_VERSION = "mp1.4";

	/**
	 * MVDOAppResolverTask treats the presence of this key in the resolver data as a successful
	 * resolve.
	 */
	public static final String AD_URL_MP_SDK = "adURLMPSDK";

	public static int bgColor = Color.DKGRAY;
	public static int txtColor = Color.WHITE;
	public static String titleTxt = "Ads by Sample Network";

	// To resize close button
	public static final int CLOSE_BUTTON_SIZE_DP = 30;

	public static boolean isAlwaysMraid = false;
	
	/**
	 * Each constant prints as a short code; for example, AD_FETCH_TIMEOUT becomes "ato".
	 */
	enum TrackerType {
		INVENTORY_UNAVAILABLE {
			@Override
			public String toString() {
				return "cui";
			}
		},
		AD_FETCH_TIMEOUT{
			@Override
			public String toString() {
				return "ato";
			}
		},
		ANOTHER_AD_ALREADY_PLAYING{
			@Override
			public String toString() {
				return "apl";
			}
		}
	}
}
