package com.elmelia.ads.mp;

/**
 * Listener notified about the lifecycle of an ad.
 * 
 * */
public interface MVDOAdListener {

	/**
	 * This method is called when an Ad is successfully generated.
	 * @param adParam
	 * 
	 * */
	public void onReceiveAd(MVDOAd adParam);

	/**
	 * This method is called when failed received the generated ad.
	 * @param adParam
	 * @param errorCode
	 * 
	 * */
	public void onFailedToReceiveAd(MVDOAd adParam, MVDOAdRequest.MVDOErrorCode errorCode);

	/**
	 * This method is called when presented the generated ad on the screen.
	 * @param adParam
	 * 
	 */
	public void onPresentScreen(MVDOAd adParam);

	/**
	 * This method is called when dismiss the screen of generated ad.
	 * @param adParam
	 * 
	 * */
	public void onDismissScreen(MVDOAd adParam);

	/**
	 * This method is called when the user leaves the application by a click on the ad.
	 * @param adParam
	 * 
	 * */
	public void onLeaveApplication(MVDOAd adParam);
}
