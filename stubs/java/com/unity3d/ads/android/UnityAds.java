/* Stand-in for the Unity Ads SDK (not served by any registry): a plain stand-in that keeps what
 * it is given; after init an ad can be shown, and show() tells the listener it was shown and
 * watched to the end. */
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {
	static Activity activity;
	static String gameId;
	static IUnityAdsListener listener;
	static boolean debugMode;
	static boolean testMode;
	static String zone;
	static boolean initialized;

	public static void init(Activity activity_, String gameId_, IUnityAdsListener listener_) {
		activity = activity_;
		gameId = gameId_;
		listener = listener_;
		initialized = true;
		if (listener != null) {
			listener.onFetchCompleted();
		}
	}

	public static void setDebugMode(boolean debugMode_) {
		debugMode = debugMode_;
	}

	public static void setTestMode(boolean testMode_) {
		testMode = testMode_;
	}

	public static void changeActivity(Activity activity_) {
		activity = activity_;
	}

	public static void setListener(IUnityAdsListener listener_) {
		listener = listener_;
	}

	public static boolean canShow() {
		return initialized;
	}

	public static void setZone(String zone_) {
		zone = zone_;
	}

	public static void show() {
		if (initialized && listener != null) {
			listener.onShow();
			listener.onVideoStarted();
			listener.onVideoCompleted(zone, false);
			listener.onHide();
		}
	}
}
