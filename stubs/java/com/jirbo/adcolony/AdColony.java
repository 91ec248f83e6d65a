/* Stand-in for the AdColony SDK (not served by any registry): a plain stand-in that keeps the
 * configured zones and listeners; configured zones count as having an ad available. */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony {
	static Activity activity;
	static String clientOptions;
	static String appId;
	static final List<String> zones = new ArrayList<String>();
	static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	static boolean paused;

	public static void configure(Activity activity_, String clientOptions_, String appId_, String... zoneIds) {
		activity = activity_;
		clientOptions = clientOptions_;
		appId = appId_;
		zones.addAll(Arrays.asList(zoneIds));
		for (String zone : zoneIds) {
			for (AdColonyAdAvailabilityListener l : availabilityListeners) {
				l.onAdColonyAdAvailabilityChange(true, zone);
			}
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.add(listener);
	}

	public static void pause() {
		paused = true;
	}

	public static void resume(Activity activity_) {
		activity = activity_;
		paused = false;
	}
}
