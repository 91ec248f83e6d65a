/* Stand-in for the AdColony SDK (not served by any registry): a plain stand-in; show() plays
 * nothing and tells the listener the ad started and finished when its zone is configured. */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
	String zone;
	AdColonyAdListener listener;

	public AdColonyVideoAd(String zone_) {
		zone = zone_;
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener_) {
		listener = listener_;
		return this;
	}

	public void show() {
		shown = AdColony.zones.contains(zone);
		if (listener != null) {
			if (shown) {
				listener.onAdColonyAdStarted(this);
			}
			listener.onAdColonyAdAttemptFinished(this);
		}
	}
}
