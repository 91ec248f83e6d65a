/* Stand-in for the Unity Ads SDK (not served by any registry): a plain stand-in of its listener. */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();

	void onShow();

	void onVideoStarted();

	void onVideoCompleted(String rewardItemKey, boolean skipped);

	void onFetchFailed();

	void onFetchCompleted();
}
