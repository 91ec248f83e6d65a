package com.elmelia.ads.mp;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses one VAST 2/3 document: VAST > Ad > InLine|Wrapper > Impression, Creatives > Creative >
 * Linear > MediaFiles > MediaFile, TrackingEvents > Tracking event="...", VideoClicks >
 * ClickThrough / ClickTracking; a Wrapper's VASTAdTagURI goes to the listener.
 * 
 * The ad's own values are read inside Extensions > Extension, one plain element each:
 * Template (the overlay HTML, e.g. in CDATA), Advertiser, Campaign, LineItem, CreativeTag,
 * SiteApp, Placement, MoatOnOff ("On" or "Off"), MoatPartnerCode, Bluekai (the script HTML).
 */
public class MVDOVastXmlParser {

	public interface VASTWrapperListener {
		void onVASTWrapperFound(String url);
	}

	// Tracking event names and the ids MVDOMediaPlayer asks for
	private static final Map<String, Integer> EVENT_IDS = new HashMap<String, Integer>();
	static {
		EVENT_IDS.put("start", 2);
		EVENT_IDS.put("firstQuartile", 3);
		EVENT_IDS.put("midpoint", 4);
		EVENT_IDS.put("thirdQuartile", 5);
		EVENT_IDS.put("complete", 6);
		EVENT_IDS.put("pause", 9);
		EVENT_IDS.put("resume", 10);
		EVENT_IDS.put("skip", 12);
	}

	private static final List<String> EXTENSION_NAMES = Arrays.asList("Template", "Advertiser", "Campaign",
			"LineItem", "CreativeTag", "SiteApp", "Placement", "MoatOnOff", "MoatPartnerCode", "Bluekai");

	private boolean hasWrapper = false;
	private String mediaFileUrl, clickThroughUrl;
	private List<String> impressionTrackerUrl = new ArrayList<String>();
	private List<String> clickTrackingUrl = new ArrayList<String>();
	private Map<Integer, List<String>> trackings = new HashMap<Integer, List<String>>();
	// Extension values by element name
	private Map<String, String> extensions = new HashMap<String, String>();

	public MVDOVastXmlParser(Context context, VASTWrapperListener listener, String xml)
			throws XmlPullParserException, IOException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(new StringReader(xml));
		// Open elements not read as text; a value is only taken where its parent fits
		List<String> path = new ArrayList<String>();
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.END_TAG) {
				path.remove(path.size() - 1);
				continue;
			}
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = xpp.getName();
			String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
			if (name.equals("VASTAdTagURI") && parent.equals("Wrapper")) {
				hasWrapper = true;
				listener.onVASTWrapperFound(xpp.nextText().trim());
			} else if (name.equals("Impression")) {
				impressionTrackerUrl.add(xpp.nextText().trim());
			} else if (name.equals("MediaFile") && parent.equals("MediaFiles")) {
				// The first media file of the document is played
				String url = xpp.nextText().trim();
				if (mediaFileUrl == null) mediaFileUrl = url;
			} else if (name.equals("ClickThrough") && parent.equals("VideoClicks")) {
				clickThroughUrl = xpp.nextText().trim();
			} else if (name.equals("ClickTracking") && parent.equals("VideoClicks")) {
				clickTrackingUrl.add(xpp.nextText().trim());
			} else if (name.equals("Tracking") && path.contains("Linear")) {
				Integer id = EVENT_IDS.get(xpp.getAttributeValue(null, "event"));
				String url = xpp.nextText().trim();
				if (id != null) getTrackingByType(id).add(url);
			} else if (parent.equals("Extension") && EXTENSION_NAMES.contains(name)) {
				extensions.put(name, xpp.nextText().trim());
			} else {
				path.add(name);
			}
		}
	}

	public boolean hasWrapper() {
		return hasWrapper;
	}

	/**
	 * Joins the next document of the chain into this one: trackers of every level are kept, and
	 * the single values (media file, click-through, extensions) of the inner document win.
	 */
	public void addWrapper(MVDOVastXmlParser inner) {
		if (inner.mediaFileUrl != null) mediaFileUrl = inner.mediaFileUrl;
		if (inner.clickThroughUrl != null) clickThroughUrl = inner.clickThroughUrl;
		impressionTrackerUrl.addAll(inner.impressionTrackerUrl);
		clickTrackingUrl.addAll(inner.clickTrackingUrl);
		for (Map.Entry<Integer, List<String>> entry : inner.trackings.entrySet())
			getTrackingByType(entry.getKey()).addAll(entry.getValue());
		extensions.putAll(inner.extensions);
	}

	public String getMediaFileUrl() {
		return mediaFileUrl;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<String> getClickTrackingUrl() {
		return clickTrackingUrl;
	}

	public List<String> getImpressionTrackerUrl() {
		return impressionTrackerUrl;
	}

	public List<String> getTrackingByType(int type) {
		List<String> list = trackings.get(type);
		if (list == null) {
			list = new ArrayList<String>();
			trackings.put(type, list);
		}
		return list;
	}

	public String getTemplatesData() {
		return extensions.get("Template");
	}

	public String getAdvertiserTag() {
		return extensions.get("Advertiser");
	}

	public String getCampaignTag() {
		return extensions.get("Campaign");
	}

	public String getLineItemTag() {
		return extensions.get("LineItem");
	}

	public String getCreativeTag() {
		return extensions.get("CreativeTag");
	}

	public String getSiteAppTag() {
		return extensions.get("SiteApp");
	}

	public String getPlacementTag() {
		return extensions.get("Placement");
	}

	public String getMoatOnOff() {
		return extensions.get("MoatOnOff");
	}

	public String getMoatPartnerCodeTag() {
		return extensions.get("MoatPartnerCode");
	}

	public String getBluekaiTag() {
		return extensions.get("Bluekai");
	}
}
