/*
 * Ad contract: load from a request, notify a listener, report readiness, stop loading.
 */
package com.elmelia.ads.mp;

public interface MVDOAd {
	public void loadAd(MVDOAdRequest adRequest);

	public void setAdListener(final MVDOAdListener listener);

	public boolean isReady();
	
	public void stopLoading();
}
