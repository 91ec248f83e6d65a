/* Stand-in for the AdColony SDK (not served by any registry): a plain stand-in of its availability listener. */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
