/*
 * Sends tracker requests: execute starts a plain thread that runs doInBackground, which passes
 * each URL through MVDOUrlBuilder.getTrackerURL and issues a GET, ignoring the response.
 */
package com.elmelia.ads.mp;

import android.content.Context;

public class MVDOTrackerTask {
	
	private static String LOG_TAG = MVDOTrackerTask.class.getSimpleName();
	private Context context;
	
	public MVDOTrackerTask(Context context){
		this.context=context;
	}
	
	protected Void doInBackground(String... params) {
		try{
			if(params != null){
				MVDOAdUtil.log(LOG_TAG, "params size: "+ params.length);
				for (String url : params) {
					
					// Each URL has its own try block, so one failing tracker does not stop the
					// rest; failures are only logged.
					try{
						url = MVDOUrlBuilder.getTrackerURL(url, context);
						MVDOAdUtil.log(LOG_TAG, "Calling tracker :"+ url);
						
						MVDONetworkManager.doGet(url);
					}catch (Exception e) {
						MVDOAdUtil.log(LOG_TAG,"Exception in firing tracker "+ e.getMessage());
					}
				}	
			}
		}catch (Exception e) {
			MVDOAdUtil.log(LOG_TAG,"Exception in firing tracker "+ e.getMessage());
		} 			
		return null;
	}
	
	/**
	 * Every call starts a new thread, and the caller gets no result or completion callback.
	 */
	public void execute(final String... params){
		Thread t = new Thread(new Runnable() {					
			@Override
			public void run() {
				doInBackground(params);
			}
		});
		t.start();
	}
}
