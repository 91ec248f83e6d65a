/* Stand-in for the Vungle publisher SDK (not served by any registry): a plain stand-in that
 * keeps what it is given; after init an ad is playable, and playAd() tells the listeners it
 * started and was viewed to the end. */
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	Context context;
	String appId;
	boolean initialized;
	boolean paused;
	final List<EventListener> listeners = new ArrayList<EventListener>();

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context_, String appId_) {
		context = context_;
		appId = appId_;
		initialized = true;
	}

	public void setEventListeners(EventListener... listeners_) {
		listeners.clear();
		listeners.addAll(Arrays.asList(listeners_));
	}

	public void clearEventListeners() {
		listeners.clear();
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public boolean isAdPlayable() {
		return initialized;
	}

	public void playAd() {
		for (EventListener l : new ArrayList<EventListener>(listeners)) {
			if (!initialized) {
				l.onAdUnavailable("not initialized");
				continue;
			}
			l.onAdStart();
			l.onVideoView(true, 0, 0);
			l.onAdEnd(false);
		}
	}
}
