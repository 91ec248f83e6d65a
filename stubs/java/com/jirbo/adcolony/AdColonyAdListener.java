/* Stand-in for the AdColony SDK (not served by any registry): a plain stand-in of its ad listener. */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
