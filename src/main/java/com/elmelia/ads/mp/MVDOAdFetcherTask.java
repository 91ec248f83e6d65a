package com.elmelia.ads.mp;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This Task fetches the VAST ad content in background, follows any VAST
 * wrappers and prepares the media file. If any error occurred during fetch
 * the listener is informed with an error code.
 * 
 * @see MVDOAdListener
 *
 */
class MVDOAdFetcherTask extends AsyncTask<String, Void, MVDOVastXmlParser> {
	private static String LOG_TAG = MVDOAdFetcherTask.class.getSimpleName();
	private Activity mActivity;
	private MVDOAdListener mAdlistener;
	private MVDOAd mAd;
	private boolean isNetworkAvailable = true;
	private MVDOErrorData errorData;
	private MVDOVastXmlParser vastXmlParser;
	private String vastWrapperUrl;
	private String tempPath;

	public MVDOAdFetcherTask(Activity activity, MVDOAd mAd, MVDOAdListener mAdlistener) {
		this.mAdlistener = mAdlistener;
		this.mActivity = activity;
		this.mAd = mAd;
	}

	private MVDOVastXmlParser fetchAdHtml(String adFetchURL) throws ConnectTimeoutException, SocketTimeoutException,
			ClientProtocolException, IOException, XmlPullParserException {
		Log.i(LOG_TAG, "start loading ad...");
		Log.i(LOG_TAG, "Ad fetch url: " + adFetchURL);
		MVDOVastXmlParser vastXmlParser;
		// When isTestAdFetchURL is set, the given URL is ignored and the fixed test URL is fetched
		// instead.
		InputStream is = MVDONetworkManager.doGet(MVDOConstants.isTestAdFetchURL ? MVDOConstants.URL_AD_FETCHER : adFetchURL);

		final String adHtml = MVDOAdUtil.getStringFromIs(is);
		// A response containing "errorcode" builds no parser; validateError has already queued the
		// listener call on the UI thread.
		if (validateError(adHtml)) {
			vastXmlParser = new MVDOVastXmlParser(mActivity, new MVDOVastXmlParser.VASTWrapperListener() {
				@Override
				public void onVASTWrapperFound(String url) {
					MVDOAdUtil.log(LOG_TAG, "wrapper url: " + url);
					// Each parse that finds a wrapper overwrites this field, and the loop below
					// reads it as the next URL to fetch.
					vastWrapperUrl = url;
				}
			}, adHtml);
		} else {
			vastXmlParser = null;
		}
		return vastXmlParser;
	}

	@Override
	protected MVDOVastXmlParser doInBackground(String... params) {
		try {
			if (MVDONetworkManager.isInternetAvailable(mActivity)) {
				vastXmlParser = fetchAdHtml(params[0]);
				// Wrappers are followed only if the first document reported a wrapper URL.
				if (vastWrapperUrl != null && !vastWrapperUrl.equals("")) {
					MVDOVastXmlParser vastWrapperXmlParser = vastXmlParser;
					// Every fetched wrapper document is added to the first parser; the loop ends
					// when the latest document has no further wrapper, or when a fetch yields no
					// parser (an error document, already reported), which fails the whole chain.
					while (vastWrapperXmlParser != null && vastWrapperXmlParser.hasWrapper()) {
						MVDOAdUtil.log(LOG_TAG, "inside vastWrapperXmlParser.hasWrapper()");
						vastWrapperXmlParser = fetchAdHtml(vastWrapperUrl);
						if(vastWrapperXmlParser != null)
							vastXmlParser.addWrapper(vastWrapperXmlParser);
						else vastXmlParser = null;
					}
				}
				// The media file is resolved here, off the UI thread, so onPostExecute gets a
				// ready local path.
				if(null != vastXmlParser && null != vastXmlParser.getMediaFileUrl())
					tempPath = MVDOAdUtil.getDataSource(vastXmlParser.getMediaFileUrl(), mActivity);
				MVDOAdUtil.log(LOG_TAG, "done vast parsing");
				return vastXmlParser;
			} else {
				// No fetch is attempted; onPostExecute reports NETWORK_ERROR.
				isNetworkAvailable = false;
			}
		} catch (ConnectTimeoutException ce) {
			// Timeouts do not notify here; the null result makes onPostExecute report
			// INTERNAL_ERROR.
			vastXmlParser = null;
			Log.e(LOG_TAG, "Response timed out, during fetching ad.");
			MVDOAdUtil.log(LOG_TAG, "ConnectTimeoutException in AdFetcherTask");
		} catch (SocketTimeoutException se) {
			vastXmlParser = null;
			Log.e(LOG_TAG, "Response timed out, during fetching ad.");
			MVDOAdUtil.log(LOG_TAG, "SocketTimeoutException in AdFetcherTask");
		} catch (XmlPullParserException e) {
			// Like any failure here, reported once, as INTERNAL_ERROR by onPostExecute.
			Log.e(LOG_TAG, " Parse Error: " + e.getMessage());
			vastXmlParser = null;
		} catch (Exception e) {
			vastXmlParser = null;
			MVDOAdUtil.log(LOG_TAG, "error in AdFetcherTask: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(MVDOVastXmlParser result) {
		super.onPostExecute(result);
		// Runs on the UI thread, and doAfterFetchAd is always called before the listener, with
		// nulls on any failure. An error document's failure was already reported by validateError.
		if (isNetworkAvailable) {
			if (result != null) {
				if(mAd instanceof MVDOMediaPlayer) {
					((MVDOMediaPlayer)mAd).doAfterFetchAd(result, tempPath);
				}
				if (null != mAdlistener) {
					mAdlistener.onReceiveAd(mAd);
				}
			} else {
				if(mAd instanceof MVDOMediaPlayer) {
					((MVDOMediaPlayer)mAd).doAfterFetchAd(null, null);
				}
				MVDOAdUtil.log(LOG_TAG, "AdConfig retrieved null value");
				if (null != mAdlistener && errorData == null) {
					mAdlistener.onFailedToReceiveAd(mAd, MVDOAdRequest.MVDOErrorCode.INTERNAL_ERROR);
				}
			}
		} else {
			if(mAd instanceof MVDOMediaPlayer) {
				((MVDOMediaPlayer)mAd).doAfterFetchAd(null, null);
			}
			MVDOAdUtil.log(LOG_TAG, "network not available");
			if (null != mAdlistener) {
				mAdlistener.onFailedToReceiveAd(mAd, MVDOAdRequest.MVDOErrorCode.NETWORK_ERROR);
			}
		}
	}

	private boolean validateError(final String html) {
		// Locale.ENGLISH keeps lower-casing independent of the device locale, so the match does
		// not change under locales with special casing rules.
		if(html.toLowerCase(Locale.ENGLISH).contains("errorcode")) {
			MVDOAdUtil.log(LOG_TAG, "error in xml:validateError");
			try {
				errorData = MVDOErrorParser.parseError(html);
				if (null != mAdlistener) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// "201" maps to INVALID_REQUEST, "203" to NO_FILL, and any other code
							// to INTERNAL_ERROR.
							if ("201".equals(errorData.getErrorCode())) {
								mAdlistener.onFailedToReceiveAd(mAd, MVDOAdRequest.MVDOErrorCode.INVALID_REQUEST);
							} else if ("203".equals(errorData.getErrorCode())) {
								mAdlistener.onFailedToReceiveAd(mAd, MVDOAdRequest.MVDOErrorCode.NO_FILL);
							} else {
								mAdlistener.onFailedToReceiveAd(mAd, MVDOAdRequest.MVDOErrorCode.INTERNAL_ERROR);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns false even when parsing the error fails, so no ad parser is built either
			// way.
			return false;
		}
		return true;
	}
}
