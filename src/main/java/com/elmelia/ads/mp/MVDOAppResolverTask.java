/*
 * Resolves the SDK configuration for an API key off the UI thread and reports how it went.
 * doInBackground checks connectivity, fetchPlayList downloads and loads the resolver data into
 * MVDOAppResolverData, and then any embedded-browser settings found there are copied into static
 * fields of MVDOConstants. Success calls onInitComplete directly from the background thread.
 * Failures go to the ad listener on the UI thread and set isError, which makes onPostExecute call
 * onError. The isInternetAvailable and isError flags are written in the background and read in
 * onPostExecute.
 */
package com.elmelia.ads.mp;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParserException;

class MVDOAppResolverTask extends AsyncTask<String, Void, Void> {

	private static String LOG_TAG = MVDOAppResolverTask.class.getSimpleName();

	/**
	 * onInitComplete runs on the background thread from fetchPlayList, while onError runs on the
	 * UI thread from onPostExecute.
	 */
	interface AdInitCompleteListener {
		void onInitComplete();
		
		void onError();
	}
	
	private AdInitCompleteListener mAdInitCompleteListener;
	
	private MVDOAdListener mAdlistener;
	private Activity mActivity;
	private MVDOAd mAd;
	
	/**
	 * Overwritten by the connectivity check; a connect or socket timeout also sets it false, so
	 * onPostExecute reports NETWORK_ERROR.
	 */
	private boolean isInternetAvailable = true;
	
	private boolean isError =false;	

	public MVDOAppResolverTask(Activity activity, MVDOAd ad, MVDOAdListener adListener) {
		mAdlistener = adListener;
		mActivity = activity;
		mAd = ad;
	}
		
	/**
	 * Must be called before execute, because both the success and the error path call this
	 * listener without a null check.
	 */
	protected void setInitCompleteListener(AdInitCompleteListener adInitCompleteListener) {
		mAdInitCompleteListener = adInitCompleteListener;
	}
	
	private void fetchPlayList(String apiKey) {
		try {
			String appResolverUrl = MVDOUrlBuilder.getAppResolverUrl(apiKey, mActivity);

			Log.i(LOG_TAG, "Start fetching app resolver data...");
			Log.i(LOG_TAG, "App Resolver url: " + appResolverUrl);

			// Discards configuration from an earlier run before requesting new data.
			if (MVDOAppResolverData.mPlistHashMap != null) {
				MVDOAppResolverData.mPlistHashMap.clear();
				MVDOAppResolverData.mPlistHashMap = null;
			}

			InputStream response = MVDONetworkManager.doGet(appResolverUrl);
			MVDOAppResolverData.initialize(response);

			// Only the presence of the ad URL entry decides success; its value is not used here.
			String adURL = MVDOAppResolverData.getConfiguration(MVDOConstants.AD_URL_MP_SDK);

			if (adURL != null) {
				Log.i(LOG_TAG, "App Resolver request successful.");
				mAdInitCompleteListener.onInitComplete();
			} else {
				isError = true;
				
				// An "error" entry of exactly "Invalid API Key" maps to INVALID_REQUEST; any other
				// value, including null, maps to INTERNAL_ERROR.
				final String error = MVDOAppResolverData.getConfiguration("error");
				

				Log.e(LOG_TAG, "Error: " + error);

				// This code runs inside doInBackground, so the listener call is posted to the UI
				// thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAdlistener != null) {
							if (error != null && error.equals("Invalid API Key")) {
								mAdlistener.onFailedToReceiveAd(mAd,MVDOAdRequest.MVDOErrorCode.INVALID_REQUEST);
							} else {
								mAdlistener.onFailedToReceiveAd(mAd,MVDOAdRequest.MVDOErrorCode.INTERNAL_ERROR);
							}							
						}
					}
				});
			}
		} catch (ConnectTimeoutException cte) {
			// No failure callback is sent here; onPostExecute reports NETWORK_ERROR and then calls
			// onError.
			isInternetAvailable = false;
			isError = true; 
			MVDOAdUtil.log(LOG_TAG, "ConnectTimeoutException in AppResolverTask");
		} catch (SocketTimeoutException e) {
			 isInternetAvailable = false; 			 
			 isError = true; 
			 MVDOAdUtil.log(LOG_TAG, "SocketTimeoutException in AppResolverTask");
		} catch (XmlPullParserException ee) {
			isError = true;
			Log.e(LOG_TAG, " Fatal Validation Parser Error.");

			if (mAdlistener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdlistener.onFailedToReceiveAd(mAd,MVDOAdRequest.MVDOErrorCode.INTERNAL_ERROR);
					}
				});
			}
		} catch (Exception e) {
			isError=true;
			 
			if (mAdlistener != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdlistener.onFailedToReceiveAd(mAd,MVDOAdRequest.MVDOErrorCode.INTERNAL_ERROR);
					}
				});
			}
			MVDOAdUtil.log(LOG_TAG,"error in AppResolverTask: "+ e.getMessage());
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		// When offline, no request is made and only isError is set; onPostExecute still reports
		// NETWORK_ERROR.
		isInternetAvailable =  MVDONetworkManager.isInternetAvailable(mActivity);
		if(isInternetAvailable){
			fetchPlayList(params[0]);	
		}else{
			isError = true;
		}
		try {
			
			// This runs even after a failure, reading whatever MVDOAppResolverData holds. A
			// missing or blank value keeps the default in MVDOConstants. Color.parseColor accepts
			// values such as "#FFFFFF" but throws on unknown strings, which skips every later
			// setting; for example, a bad textColor leaves bgColor unchanged.
			String txt = MVDOAppResolverData.getConfiguration("embededBrowserSettings.text");
			if (txt != null&& !txt.trim().equals("")) {
				MVDOConstants.titleTxt = txt;
			}

			String textColor = MVDOAppResolverData.getConfiguration("embededBrowserSettings.textColor");
			if (textColor != null&& !textColor.trim().equals("")) {
				MVDOConstants.txtColor = Color.parseColor(textColor);
			}

			String bgColor = MVDOAppResolverData.getConfiguration("embededBrowserSettings.bgColor");
			if (bgColor != null && !bgColor.trim().equals("")) {
				MVDOConstants.bgColor = Color.parseColor(bgColor);
			}
		} catch (Exception e) {
			MVDOAdUtil.log(LOG_TAG,"error to getting embededBrowserSettings" );
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Being offline also sets isError, so onError follows the NETWORK_ERROR callback.
		if (!isInternetAvailable) {
			MVDOAdUtil.log(LOG_TAG, "network not available");
			Log.e(LOG_TAG,
					"Unable to get channel info: Internet connection appears to be offline");
			if (mAdlistener != null) {
				mAdlistener.onFailedToReceiveAd(mAd,MVDOAdRequest.MVDOErrorCode.NETWORK_ERROR);
			}
		}
		if(isError)
			mAdInitCompleteListener.onError();
		super.onPostExecute(result);
	}
}
