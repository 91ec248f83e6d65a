/*
 * Plain stand-in of the ad server the video-ad player talks to (not part of this repo, nothing
 * serves it): plain HTTP on 127.0.0.1, an ephemeral port, state in memory. Every document is
 * built from the request and what was registered:
 *   /adserver/appResolver.php?ak=KEY&...&t=SIGN  plist: adURLMPSDK (back to this server) and
 *       embededBrowserSettings for a registered key, an "error" of "Invalid API Key" otherwise
 *       ("Invalid signature" when t= is not the md5 the player signs with)
 *   /adserver/ad?ak=KEY&tp=TARGET&...  a VAST InLine ad, or a Wrapper over another key's ad or any
 *       url; an error document: 201 for an unknown key or a target entry without "=", 203 when
 *       the key has no ad (no fill)
 *   /media/KEY  the ad's media bytes;  /landing/KEY  the click-through page
 *   /track/KEY/EVENT/AD/VIDEO/px.gif?ts=..&di=..&t=SIGN  a tracker; recorded when its signature holds
 * Every answered request is kept in requests (path?query as sent), in order.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	/** What a key serves: an inline ad, a wrapper over wrap (a key or a url), or no ad at all. */
	public static class Ad {
		public volatile boolean fill = true;
		public volatile String wrap;
		public volatile String moat = "Off";
		public volatile String bluekai;
	}

	private static final String SALT = "test string to check logging";
	private final HttpServer server;
	private final Map<String, Ad> ads = Collections.synchronizedMap(new HashMap<String, Ad>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public Ad register(String key) {
		Ad ad = new Ad();
		ads.put(key, ad);
		return ad;
	}

	/** The recorded tracker hits of one event, e.g. hits("start"), as KEY/EVENT/AD/VIDEO/px.gif?query. */
	public List<String> hits(String event) {
		List<String> out = new ArrayList<String>();
		synchronized (requests) {
			for (String r : requests)
				if (r.startsWith("/track/") && r.split("/")[3].equals(event)) out.add(r.substring(7));
		}
		return out;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		String[] parts = path.split("/");
		Ad ad = parts.length > 2 ? ads.get(parts[2]) : null;
		byte[] body;
		String type = "text/xml";
		if (path.equals("/adserver/appResolver.php")) {
			body = plist(q.get("ak"), signed(query)).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/adserver/ad")) {
			body = vast(q.get("ak"), q.get("tp")).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/media/") && ad != null) {
			body = ("stand-in video of " + parts[2] + "\0\0\0\u0018ftypmp42").getBytes(StandardCharsets.UTF_8);
			type = "video/mp4";
		} else if (path.startsWith("/landing/") && ad != null) {
			body = ("<html><body><h1>" + parts[2] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		} else if (path.startsWith("/track/") && parts.length == 7 && ad != null && signed(query)) {
			body = new byte[0];
			type = "image/gif";
		} else {
			ex.sendResponseHeaders(path.startsWith("/track/") ? 403 : 404, -1);
			ex.close();
			return;
		}
		requests.add(query == null ? path : path + "?" + query);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The player's signature: t= is the md5 (hex) of the query before "&t=" followed by its salt. */
	private static boolean signed(String query) {
		int r = query == null ? -1 : query.indexOf("&t=");
		if (r < 0) return false;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((query.substring(0, r) + SALT).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5)).equals(query.substring(r + 3).split("&")[0]);
		} catch (Exception e) {
			return false;
		}
	}

	private String plist(String key, boolean signed) {
		String dict;
		if (!signed) {
			dict = "<key>error</key><string>Invalid signature</string>";
		} else if (key == null || !ads.containsKey(key)) {
			dict = "<key>error</key><string>Invalid API Key</string>";
		} else {
			String adUrl = url() + "/adserver/ad?ak=[vdo_ak]&di=[vdo_di]&dnt=[vdo_dnt]&caller=[vdo_caller]&adFormat=[vdo_adFormat]"
					+ "&container=[vdo_container]&version=[vdo_version]&output=[vdo_output]&tp=[vdo_target_params]";
			dict = "<key>adURLMPSDK</key><string>" + adUrl.replace("&", "&amp;") + "</string>"
					+ "<key>embededBrowserSettings</key><dict><key>text</key><string>Sponsored for " + key + "</string>"
					+ "<key>textColor</key><string>#FFFFFF</string><key>bgColor</key><string>#1E3A5F</string></dict>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
	}

	private String vast(String key, String target) {
		Ad ad = key == null ? null : ads.get(key);
		if (ad == null) return error(201, "Unknown API key " + key);
		for (String entry : (target == null ? "" : target).split("\\|"))
			if (!entry.isEmpty() && !entry.contains("=")) return error(201, "Malformed target parameter " + entry);
		if (!ad.fill) return error(203, "No ad for " + key);
		String track = url() + "/track/" + key + "/%s/ad-" + key + "/video-" + key + "/px.gif?ts=[vdo_ts]&amp;di=[vdo_di]&amp;t=[vdo_sign]";
		StringBuilder events = new StringBuilder();
		for (String event : new String[] { "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "skip" })
			events.append("<Tracking event=\"").append(event).append("\">").append(String.format(track, event)).append("</Tracking>");
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"><Ad id=\"ad-" + key + "\">";
		String common = "<Impression>" + String.format(track, "impression") + "</Impression><Creatives><Creative><Linear>"
				+ "<TrackingEvents>" + events + "</TrackingEvents><VideoClicks>";
		String click = "<ClickTracking>" + String.format(track, "click") + "</ClickTracking>";
		if (ad.wrap != null) {
			String tag = ad.wrap.startsWith("http") ? ad.wrap : url() + "/adserver/ad?ak=" + ad.wrap;
			return head + "<Wrapper><AdSystem>stand-in</AdSystem><VASTAdTagURI>" + tag.replace("&", "&amp;") + "</VASTAdTagURI>"
					+ common + click + "</VideoClicks></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
		}
		return head + "<InLine><AdSystem>stand-in</AdSystem><AdTitle>" + key + "</AdTitle>" + common
				+ "<ClickThrough>" + url() + "/landing/" + key + "</ClickThrough>" + click + "</VideoClicks>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
				+ url() + "/media/" + key + "</MediaFile></MediaFiles></Linear></Creative></Creatives>"
				+ "<Extensions><Extension><Template><![CDATA[" + overlay(key) + "]]></Template>"
				+ "<Advertiser>advertiser-" + key + "</Advertiser><Campaign>campaign-" + key + "</Campaign>"
				+ "<LineItem>line-" + key + "</LineItem><CreativeTag>creative-" + key + "</CreativeTag>"
				+ "<SiteApp>app-" + key + "</SiteApp><Placement>preroll-" + key + "</Placement>"
				+ "<MoatOnOff>" + ad.moat + "</MoatOnOff><MoatPartnerCode>partner-" + key + "</MoatPartnerCode>"
				+ (ad.bluekai == null ? "" : "<Bluekai><![CDATA[" + ad.bluekai + "]]></Bluekai>")
				+ "</Extension></Extensions></InLine></Ad></VAST>";
	}

	/** The overlay page: shows the time left, offers skip after 5 s, and sends the player's commands. */
	private String overlay(String key) {
		return "<html><body style=\"margin:0;color:#fff;font:14px sans-serif\">"
				+ "<div id=\"left\"></div><a id=\"skip\" href=\"mraid://skipAd\" style=\"display:none\">Skip ad</a> "
				+ "<a href=\"mraid://wrapperClick\">Learn more</a> <a href=\"mraid://autoClose?value=off\">Keep open</a> "
				+ "<a href=\"mraid://playAd?url=" + url() + "/media/" + key + "&amp;videoId=replay-" + key + "\">Watch again</a> "
				+ "<a id=\"close\" href=\"mraid://closeAd\" style=\"display:none\">Close</a><script>"
				+ "var total = 0;"
				+ "function fireTotalTime(s) { total = s; fireCurrentTime(0); }"
				+ "function fireCurrentTime(s) { document.getElementById('left').textContent = 'Ad: ' + (total - s) + ' s';"
				+ " if (s >= 5) document.getElementById('skip').style.display = 'inline'; }"
				+ "function fireVideoFlag(f) { if (f == 1) document.getElementById('close').style.display = 'inline'; }"
				+ "</script></body></html>";
	}

	private static String error(int code, String reason) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><errorCode>" + code + "</errorCode><errorReason>"
				+ reason + "</errorReason></error>";
	}
}
