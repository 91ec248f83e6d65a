/* Stand-in for the AdColony SDK (not served by any registry): a plain stand-in; an ad knows
 * whether it was shown. */
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean shown;

	public boolean shown() {
		return shown;
	}
}
