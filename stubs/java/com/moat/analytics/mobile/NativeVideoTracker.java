/* Stand-in for the Moat analytics SDK's native video tracker (not served by any registry): a plain
 * stand-in that keeps the partner code, the tracked ad's ids, player and view, and every event
 * dispatched to it, in order. */
package com.moat.analytics.mobile;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeVideoTracker {

	private final String partnerCode;
	private final Context context;
	private Map<String, String> adIds;
	private MediaPlayer player;
	private View view;
	private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();

	NativeVideoTracker(String partnerCode, Context context) {
		this.partnerCode = partnerCode;
		this.context = context;
	}

	/** Starts tracking the ad played by the given player in the given view. */
	public boolean trackVideoAd(Map<String, String> adIds, MediaPlayer player, View view) {
		this.adIds = adIds;
		this.player = player;
		this.view = view;
		return true;
	}

	public void dispatchEvent(Map<String, Object> event) {
		events.add(event);
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	public Context getContext() {
		return context;
	}

	public Map<String, String> getAdIds() {
		return adIds;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public View getView() {
		return view;
	}

	public List<Map<String, Object>> getEvents() {
		return events;
	}
}
