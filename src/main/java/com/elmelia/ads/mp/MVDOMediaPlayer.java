/*
 * A FrameLayout that plays an app's main video, with a VAST video ad shown in front of it first.
 * loadAd resolves a user agent and the ad URL on a worker thread and then fetches the ad.
 * doAfterFetchAd receives the parsed result, builds the main-content VideoView and, when a media
 * file URL exists, an MVDOWebView overlay and an ad VideoView. The main content is held on prepare
 * while the ad is pending, and it takes over when the ad completes with auto-close on, fails, is
 * skipped or is closed. A one-second Timer feeds the ad position to the overlay and fires quartile
 * trackers, and boolean flags keep each tracker to one call per ad.
 */
package com.elmelia.ads.mp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.moat.analytics.mobile.MoatFactory;
import com.moat.analytics.mobile.NativeVideoTracker;
import com.elmelia.ads.mp.bridge.MVDOBrowserActivity;
import com.elmelia.ads.mp.bridge.MVDOWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Children are added and removed at run time: the loader, the ad view, the web overlay and the
 * main view. Whether the ad view is still a child tells which phase is active, and isPlaying
 * relies on that.
 */
public class MVDOMediaPlayer extends FrameLayout implements MVDOAd{
	private static String LOG_TAG = MVDOMediaPlayer.class.getSimpleName();
	/**
	 * Set by setVideoId, setVideoPath or setVideoURI, and read only when
	 * createVideoPlayerForMainContent builds the main view, so it must be set before the ad fetch
	 * completes.
	 */
	private Uri videoUri = null;
	/**
	 * mVideoView plays the main content and mAdVideoView plays the ad; both are created by
	 * doAfterFetchAd, the ad one only when the ad has a media file, so either can be null before
	 * that.
	 */
	private VDOVideoView mVideoView,mAdVideoView;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	/**
	 * Set once the main content has been swapped in after the ad, so later close or completion
	 * callbacks do not swap it in again.
	 */
	private boolean isVideoPlayedOneTime =false;
	/**
	 * Set by the ad error listener; it stops later focus handling of the ad and lets the main
	 * prepared listener start playback instead of pausing.
	 */
	private boolean isErrorInAdVideo = false;
	/**
	 * Decides whether ad completion swaps to the main content automatically; the overlay can turn
	 * it off through the auto-close listener, and then the ad view stays after it ends.
	 */
	private boolean mAutoCloseAdValue = true;
	private MVDOWebView mWebView;
	private Activity mActivity;
	private String mAdUnitId;
	private Set<String> testDevices;
	/**
	 * Once-only guards for tracker calls; the start-to-complete flags are reset when the overlay
	 * asks for another ad, but the impression flag is not.
	 */
	private boolean isImpressionTrackerFired = false;
	private boolean isFirstQuartileTrackerFired =false;
	private boolean isMidPointTrackerFired=false;
	private boolean isThirdQuartileTrackerFired=false;
	private boolean isStartTrackerFired=false;
	private boolean isCompleteTrackerFired=false;
	/**
	 * True between a focus loss that paused the ad and the focus gain that resumes it.
	 */
	private boolean isVideoPause=false;
	/**
	 * Once true, focus changes only record the main position, and the main prepared listener no
	 * longer holds playback.
	 */
	private boolean isSkip=false;
	/**
	 * Set when the overlay starts a replacement ad; from then on the first tracker URL of each
	 * event gets mVideoId substituted in.
	 */
	protected boolean isOnPlayAd=false;
    protected String mVideoId = "";
	/**
	 * Local file path of the downloaded ad media, if any; it is deleted on skip, replay,
	 * auto-close and detach, and null means the ad streams from its URL.
	 */
	private String mTempPath;
	
	/**
	 * Cleared on each window focus gain, so one click tracker call is allowed per return to the
	 * app.
	 */
	private boolean isClickTrackerFired = false;
	/**
	 * Ad duration in ms, captured at completion; a re-prepared ad seeks here so it does not replay
	 * after completing.
	 */
	private int totalTime;
	/**
	 * Ticks once a second while the ad plays; null means none is scheduled, which
	 * startCurrentTimeTimer checks to avoid a second timer.
	 */
	private Timer timer;
	/**
	 * Furthest positions in ms reached in the ad and main views; they only grow, except that a new
	 * ad resets stopPosition to zero.
	 */
	private int stopPosition,stopPositionMain;
	private MVDOAdListener mAdlistener;
	private FrameLayout mProgressBar;
	private MediaController mMediaPlayerController;
	private MVDOAdFetcherTask mAdFetcher;
	private MVDOVastXmlParser mVastXmlParser;
    private String targetParams;
    private MoatFactory mMoatFactory;
    private NativeVideoTracker mMoatVideoTracker;
	/**
	 * These callback interfaces are implemented below and handed to MVDOWebView, whose page
	 * triggers them.
	 */
	public interface AutoCloseAdListener {
		void onAutoCloseAd(boolean autoClose);
	}
	
	public interface WrapperClickListener {
		void onWrapperClick();
	}
	
	public interface PlayAdListener {
		void onPlayAd(String url,String videoId);
	}
	public interface SkipListener {
		void onSkipAd();
	}
	public interface CloseAdListener {
		void onCloseAd();
	}
	
	/**
	 * The view itself is built on the application context, while the activity is kept for starting
	 * activities, posting to the UI thread and creating children. Unlike the XML constructor, this
	 * one reads no test devices and loads no ad.
	 */
	public MVDOMediaPlayer(Activity activity, String adUnitId) {
		super(activity.getApplicationContext());
		setViewLayoutParams();
        mActivity = activity;
        mAdUnitId = adUnitId;
		MVDOAdUtil.initializeSDK(mAdUnitId, activity);
		mMoatFactory = MoatFactory.create(mActivity.getApplication());
	}
	
	/**
	 * The context is cast, so it must be an Activity; a missing or empty adUnitId attribute
	 * throws. When loadAdOnCreate is true, the ad request starts right away.
	 */
	public MVDOMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setViewLayoutParams();
	    mActivity = (Activity) context;
		mAdUnitId = MVDOAdUtil.getString("adUnitId", attrs);
        if (mAdUnitId == null || mAdUnitId.equals(""))
            throw new RuntimeException("Required XML attribute \"adUnitId\" missing");
        
        mMoatFactory = MoatFactory.create(mActivity.getApplication());
        
        boolean loadAdOnCreate = MVDOAdUtil.getBool("loadAdOnCreate", attrs);
        MVDOAdUtil.log(LOG_TAG, "loadAdOnCreate in AttributeSet: "+loadAdOnCreate);
        testDevices = MVDOAdUtil.getDeviceSet("testDevices", attrs);
		// A TEST_EMULATOR attribute value is stored as emulator in the set that is passed to the
		// request.
		if (testDevices.contains("TEST_EMULATOR")) {
			testDevices.remove("TEST_EMULATOR");
			testDevices.add("emulator");
		}
		
        MVDOAdUtil.log(LOG_TAG, "mAdUnitId in AttributeSet: " + mAdUnitId);
        MVDOAdUtil.initializeSDK(mAdUnitId, context);
        if (loadAdOnCreate) {
            MVDOAdRequest adRequest = new MVDOAdRequest();
            if (testDevices != null) adRequest.setTestDevices(testDevices);
            loadAd(adRequest);
        }
	}

	/**
	 * Skip stops the timer, deletes the downloaded ad file and sends the skip tracker, then
	 * removes the ad view, hides the overlay and starts the main view if it is not already
	 * playing. Unlike close, it leaves isVideoPlayedOneTime unchanged and keeps the overlay as a
	 * hidden child.
	 */
	private void setSkipAdListener() {
		SkipListener skipListener = new SkipListener() {
			@Override
			public void onSkipAd() {
				isSkip=true;
				cancelTimer();
				MVDOAdUtil.deleteFile(mTempPath);
				executeEventTracker(12, "skip");
				if (mAdVideoView != null)
				{
					if(mAdVideoView.isPlaying())
						mAdVideoView.stopPlayback();
					
					MVDOMediaPlayer.this.removeView(mAdVideoView);
					mWebView.setVisibility(View.GONE);
				}
				if (mVideoView != null && !mVideoView.isPlaying())
				{
					mVideoView.setVisibility(View.VISIBLE);
					addView(mVideoView);
					showProgressBar();
					mVideoView.start();
					
				}
			}
		};
		mWebView.setSkipListener(skipListener);
	}
	
	/**
	 * Lets the overlay start another ad in the same ad view. It resets the position and the
	 * start-to-complete tracker flags, records the video id used by replaceVideoId, then downloads
	 * the media off the UI thread and plays it on the UI thread.
	 */
	private void setPlayAdListener() {
		PlayAdListener playAdListener = new PlayAdListener() {
				
				@Override
				public void onPlayAd(final String url,String videoId) {
					
					try {
						MVDOAdUtil.deleteFile(mTempPath);
	                    stopPosition = 0;
						isOnPlayAd=true;
						mVideoId=videoId;
						MVDOAdUtil.log(LOG_TAG, "url in playad: "+url);
						if (mAdVideoView != null)
						{
							cancelTimer();
							isStartTrackerFired = false;
							isFirstQuartileTrackerFired = false;
							isMidPointTrackerFired = false;
							isThirdQuartileTrackerFired = false;
							isCompleteTrackerFired = false;
							
							if(mAdVideoView.isPlaying())
								mAdVideoView.stopPlayback();
							
							// getDataSource runs on this worker thread; a null result falls back
							// to streaming the URL directly, and the loader then stays up until
							// the ad's prepared listener hides it.
							Thread thread = new Thread(new Runnable() {
								public void run() {
									try {
										mTempPath = null;
										mTempPath = MVDOAdUtil.getDataSource(url,mActivity);
										mActivity.runOnUiThread(new Runnable() {
										     @Override
										     public void run() {
												 try {
													if (mTempPath != null) {
														mAdVideoView.setVideoPath(mTempPath);
														// A local file can be played at once, so the loader
														// is hidden here instead of waiting for prepare.
														mProgressBar.setVisibility(View.INVISIBLE);
													} else {
														mAdVideoView.setVideoPath(url);
													}
										    		 mAdVideoView.start();
												} catch (Exception e) {
													e.printStackTrace();
												}
									    	 }
									     });
									} catch (Exception e) {
										e.printStackTrace();
									}
						        }
							});
							
							thread.start();
							// showProgressBar posts to the UI thread, so the loader shows while
							// the worker is still downloading.
							showProgressBar();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			mWebView.setPlayAdListener(playAdListener);
	}
	
	/**
	 * The overlay's value is read in the ad completion listener to decide whether the main content
	 * takes over.
	 */
	private void setAutoCloseAdListener() {
		AutoCloseAdListener autoCloseAdListener = new AutoCloseAdListener() {
			
			@Override
			public void onAutoCloseAd(boolean autoClose) {
				MVDOAdUtil.log(LOG_TAG, "onAutoCloseAd mAutoCloseAdValue: "+autoClose);
				mAutoCloseAdValue=autoClose;
			}
		};
		mWebView.setAutoCloseAdListener(autoCloseAdListener);
	}
	
	/**
	 * Closing swaps in the main content only the first time; later closes just stop the timer.
	 */
	private void setCloseAdListener() {
		CloseAdListener closeAdListener = new CloseAdListener() {
			@Override
			public void onCloseAd() {
				try {
					MVDOAdUtil.log(LOG_TAG, "ad closed by onCloseAd method");
					cancelTimer();
					
				if (!isVideoPlayedOneTime) {
						mVideoView.setVisibility(View.VISIBLE);
						isVideoPlayedOneTime=true;
						MVDOMediaPlayer.this.removeView(mWebView);
						MVDOMediaPlayer.this.removeView(mAdVideoView);
						
						MVDOMediaPlayer.this.addView(mVideoView);
						showProgressBar();
						mVideoView.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mWebView.setCloseAdListener(closeAdListener);
	}
	
	/**
	 * Opens the ad click-through in MVDOBrowserActivity, or in any app that handles ACTION_VIEW
	 * when that activity is missing from the manifest; this path sends no click tracker.
	 */
	private void setWrapperClickListener() {
		WrapperClickListener wrapperClickListener = new WrapperClickListener() {
			
			@Override
			public void onWrapperClick() {
				if (mVastXmlParser != null && mVastXmlParser.getClickThroughUrl() != null) {
					try {
						Intent intent = new Intent(MVDOMediaPlayer.this.getContext(), MVDOBrowserActivity.class);
						intent.putExtra(MVDOConstants.URL_EXTRA, mVastXmlParser.getClickThroughUrl());
						mActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("mraid", "BrowserActivity must be define in Manifest file");
						
						Uri uri = Uri.parse(mVastXmlParser.getClickThroughUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mActivity.startActivity(intent);
					}
				}
			}
		};
		mWebView.setWrapperClickListener(wrapperClickListener);
	}
	
	/**
	 * Builds the ad view over the main one and starts it. Its listeners run the ad lifecycle:
	 * prepare shows the overlay and starts the timer, completion and error hand over to the main
	 * content, and touch opens the click-through.
	 */
	private void createVideoPlayer(final String url) {
		Log.i(LOG_TAG, "Media ad url: " + url);
		mAdVideoView = new VDOVideoView(mActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mAdVideoView.setLayoutParams(params);
		mAdVideoView.setVideoPath(url);
		// Layers the ad's surface above the main VideoView's surface, so the ad is the one seen.
		mAdVideoView.setZOrderMediaOverlay(true);
		setVideoPlayerListener(mAdVideoView);
		addView(mAdVideoView);
		mAdVideoView.start();
		mAdVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (mAdVideoView != null) 
					{
						// If the ad already completed and is prepared again, seeking to totalTime
						// keeps it at its end instead of replaying it.
						if (isCompleteTrackerFired) {
							mAdVideoView.seekTo(totalTime);
						}
					}
					
					// The impression is sent on the first prepare only, guarded by its flag.
					initializeMoatNativeVideoTracker();
					moatOnPrepared(mp);
					executeImpressionTracker();
					mProgressBar.setVisibility(View.INVISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					// The overlay, created invisible, is shown and stretched to fill the player
					// once the ad is ready.
					FrameLayout.LayoutParams layoutParams = (LayoutParams) mWebView.getLayoutParams();
					layoutParams.width = LayoutParams.MATCH_PARENT;
					layoutParams.height = LayoutParams.MATCH_PARENT;
					mWebView.setLayoutParams(layoutParams);
					mWebView.invalidate();
					
					// Duration is in whole seconds, e.g. 30500 ms becomes 30; the overlay and the
					// timer both work in seconds.
					int duration = mAdVideoView.getDuration()/1000;
					MVDOAdUtil.log(LOG_TAG,"duration: "+duration+" sec");
					mWebView.fireTotalTime(duration);
					startCurrentTimeTimer(duration);
				}
	    });

		mAdVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				moatOnCompletion();
				cancelTimer();
				// Kept so that a later prepare can seek straight to the end.
				totalTime = mAdVideoView.getDuration();
				if (!isCompleteTrackerFired)
				{
					isCompleteTrackerFired=true;
					
					if (mWebView != null)
						mWebView.fireVideoFlag(1);
					
					executeEventTracker(6, "complete");
				}
				if (!isVideoPlayedOneTime) 
				{
					// With auto-close off, the ad view stays after completion and the main content
					// waits for the overlay's close callback.
					if (mAutoCloseAdValue)
					{
						MVDOAdUtil.deleteFile(mTempPath);
						mVideoView.setVisibility(View.VISIBLE);
						isVideoPlayedOneTime=true;
						MVDOMediaPlayer.this.removeView(mWebView);
						MVDOMediaPlayer.this.removeView(mAdVideoView);
						if (mp != null) mp.release();
						MVDOMediaPlayer.this.addView(mVideoView);
						showProgressBar();
						mVideoView.start();
					}
				}
			}
		});
		
		// When the ad fails, the main content takes over unless it is already playing; returning
		// true marks the error handled, so VideoView shows no error dialog.
		mAdVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(LOG_TAG, "Playback failed for Ad: error(" + what + ", "
						+  extra + ")");
				cancelTimer();
				MVDOAdUtil.log(LOG_TAG,"what: "+what+" extra: "+extra);
				isErrorInAdVideo=true;
				
				if (mVideoView != null && !mVideoView.isPlaying()) 
				{
					mVideoView.setVisibility(View.VISIBLE);
					isVideoPlayedOneTime=true;
					MVDOMediaPlayer.this.removeView(mWebView);
					MVDOMediaPlayer.this.removeView(mAdVideoView);
					if (mp != null) mp.release();
					MVDOMediaPlayer.this.addView(mVideoView);
					showProgressBar();
					mVideoView.start();
				}
				return true;
			}
		});
		// Each touch on the ad view asks for the click tracker, which runs once per focus gain,
		// and opens the click-through when there is one; returning false leaves the event to other
		// handlers.
		mAdVideoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mVastXmlParser.getClickThroughUrl()!=null && !mVastXmlParser.getClickThroughUrl().equals("")) 
				{
					executeClickTracker();
					try {
						Intent intent = new Intent(MVDOMediaPlayer.this.getContext(), MVDOBrowserActivity.class);
						intent.putExtra(MVDOConstants.URL_EXTRA, mVastXmlParser.getClickThroughUrl());
						mActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("mraid", "BrowserActivity must be define in Manifest file");
						
						Uri uri = Uri.parse(mVastXmlParser.getClickThroughUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mActivity.startActivity(intent);
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Runs only for a positive duration and when no timer exists. The start tracker and the
	 * overlay's start flag go out once per ad; then a Timer thread samples the ad position every
	 * second, after a one-second delay, and posts the quartile checks and the current second to
	 * the UI thread.
	 */
	private void startCurrentTimeTimer(final int duration) {
		if (duration > 0 && timer == null)
		{
			if (!isStartTrackerFired)
			{
				isStartTrackerFired = true;
				executeEventTracker(2, "start");
				if (mWebView != null)
					mWebView.fireVideoFlag(0);
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						int currentTimeMS = mAdVideoView.getCurrentPosition();
						final int currentTime = currentTimeMS / 1000;
						// Keeps stopPosition at the furthest point played, so a resume after focus
						// loss seeks to at least there.
						if (currentTimeMS>stopPosition) {
							stopPosition = currentTimeMS;
						}
						MVDOAdUtil.log(LOG_TAG, "Current time: "+currentTime+" sec");
						mActivity.runOnUiThread(new Runnable() {
						     @Override
						     public void run() {
						    	 try {
						    		 executeQuartileTracker(currentTime,duration);
									 mWebView.fireCurrentTime(currentTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
						    }
						});
						// Stops one second early, since the whole-second position may never reach
						// the duration; with a duration of 30 it stops at 29. Completion cancels
						// the timer anyway.
						if (currentTime >= duration - 1) {
							cancelTimer();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000, 1000);
		}
	}
	
	/**
	 * Each threshold uses integer division of the duration in seconds; for 30 the first quartile
	 * fires at 7, the midpoint at 15 and the third quartile at 22. A tick past several thresholds
	 * fires them all at once, midpoint checked first, and each fires once per ad.
	 */
	private void executeQuartileTracker(int currentTime, int duration) {
		if (currentTime >= duration / 2 && !isMidPointTrackerFired) {
			isMidPointTrackerFired = true;
			executeEventTracker(4, "mid point");
		}
		if (currentTime >= duration / 4 && !isFirstQuartileTrackerFired) {
			isFirstQuartileTrackerFired=true;
			executeEventTracker(3, "First Quartile");
		}
		if (currentTime >= (duration * 3 / 4) && !isThirdQuartileTrackerFired) {
			isThirdQuartileTrackerFired=true;
			executeEventTracker(5, "Third Quartile");
		}
	}
	
	/**
	 * Builds the main view from videoUri and starts it, forwarding its prepared, completion and
	 * error events to the caller's listeners. The view is not added here: doAfterFetchAd adds it
	 * when there is no ad, and otherwise the ad handover does.
	 */
	private void createVideoPlayerForMainContent() {
		mVideoView = new VDOVideoView(mActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(params);
		MVDOAdUtil.log(LOG_TAG, "videoUri in  createVideoPlayerForMainContent: "
				+ videoUri);

		mVideoView.setVideoURI(videoUri);
		setVideoPlayerListener(mVideoView);
		if (mMediaPlayerController != null) {
			mMediaPlayerController.setAnchorView(mVideoView);
			mMediaPlayerController.setMediaPlayer(mVideoView);
			mVideoView.setMediaController(mMediaPlayerController);
		}
		// The view is not yet attached and so has no surface; preparation waits for it, and the
		// prepared listener set below is in place in time.
		mVideoView.start();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				// Hold the main content while an ad is still pending
				if (mVastXmlParser != null && mVastXmlParser.getMediaFileUrl() != null
						&& !mVastXmlParser.getMediaFileUrl().equals("")
						&& !isCompleteTrackerFired && !isErrorInAdVideo && !isSkip)
                   {
					mVideoView.pause();
				}else {
					// Reached when there is no usable ad, or when the ad completed, failed or was
					// skipped; the loader is removed and the main content starts.
					MVDOAdUtil.log(LOG_TAG,"mVastXmlParser is null or media file is null");

                    Log.e(LOG_TAG, "Invalid media file.");

                    removeView(mProgressBar);
                    // stopPositionMain is the furthest main position recorded on focus loss, so a
                    // re-prepared main view continues from there; zero starts from the beginning.
                    if (stopPositionMain > 0) {
                        mVideoView.seekTo(stopPositionMain);
                    }
                    mVideoView.start();
                }
			}
		});
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
				public void onCompletion(MediaPlayer mp) {
					if (mOnCompletionListener != null) {
						mOnCompletionListener.onCompletion(mp);
					}
				}
		});
		
		// A main content failure hides the whole player and then informs the caller's error
		// listener; true marks it handled for VideoView.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(LOG_TAG,
						"Playback failed for main content: error(" + what
								+ ", " + extra + ")");
				setVisibility(View.GONE);
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(mp, what, extra);
				}
				return true;
			}
		});
	}

	/**
	 * Both video views get this listener; it only logs seeks, pauses and resumes.
	 */
	private void setVideoPlayerListener(VDOVideoView videoView) {
		videoView.setVideoViewListener(new VDOVideoListener() {

			@Override
			public void onTimeBarSeekChanged(int currentTime) {
				MVDOAdUtil.log(LOG_TAG, "currentTime: " + currentTime);
			}

			@Override
			public void onResume() {
				MVDOAdUtil.log(LOG_TAG, "onResume video");
			}

			@Override
			public void onPause() {
				MVDOAdUtil.log(LOG_TAG, "onPause video");
			}
		});
	}
	
	/**
	 * The overlay starts transparent and invisible and becomes visible in the ad prepared
	 * listener; the five listener setters at the end wire its callbacks to this player, so they
	 * must run after mWebView exists.
	 */
	@SuppressLint("NewApi")
	private void createWebTemplates() {
		mWebView = new MVDOWebView(mActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mWebView.setLayoutParams(params);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the overlay counts as a click for tracking, once per focus gain.
				executeClickTracker();
				// Swallow touches while the loader is shown
				boolean consumeEvent = false;
				if (mProgressBar.getVisibility()==View.VISIBLE)
				{
					consumeEvent = true;
				}
				else
				{
					// Otherwise ACTION_DOWN and ACTION_UP give the overlay focus, and returning
					// false still lets the WebView handle the touch.
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
					}
				}
				return consumeEvent;
			}
		});
		setSkipAdListener();
		setPlayAdListener();
		setAutoCloseAdListener();
		setCloseAdListener();
		setWrapperClickListener();
	}
	
	/**
	 * Loads the parser's Bluekai tag as HTML into a WebView that is never added to the layout, so
	 * its markup is never shown.
	 */
	private void executeBluekaiScript() {
		if (mVastXmlParser != null) {
			String script =  mVastXmlParser.getBluekaiTag();
			if (script != null && !script.trim().equals("")) {
				MVDOWebView webView = new MVDOWebView(mActivity);
				webView.loadDataWithBaseURL(null,script, "text/html", "UTF-8",null);
			}
		}
	}
	
	/**
	 * The loader is a full-size frame with a centered spinner; its touch listener consumes every
	 * touch, so nothing beneath it can be used while it is visible. Each call adds a new frame,
	 * and loadAd calls it once per request.
	 */
	private void createProgressLoader() {
		ProgressBar spinner = new ProgressBar(mActivity);
		mProgressBar = new FrameLayout(mActivity);
		FrameLayout.LayoutParams paramsLay = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		spinner.setLayoutParams(params);
		mProgressBar.setLayoutParams(paramsLay);
		mProgressBar.addView(spinner);
		addView(mProgressBar);
		mProgressBar.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Always false; this player does not track readiness.
	 */
	@Override
	public boolean isReady() {
		return false;
	}

	/**
	 * Takes the user agent from WebSettings on API 17 and up, otherwise from an existing or new
	 * WebView, and falls back to the http.agent property on any exception; then it shows the
	 * loader and resolves the ad URL on a worker thread. When no ad URL is configured yet,
	 * MVDOAppResolverTask runs first and fetches the ad on completion, or calls doAfterFetchAd
	 * with nulls on error so the main content still plays.
	 */
	@SuppressLint("NewApi")
	@Override
	public void loadAd(final MVDOAdRequest adRequest) {
		String ua = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				ua = WebSettings.getDefaultUserAgent(mActivity);
			else if (mWebView != null)
				ua = mWebView.getSettings().getUserAgentString();
			else
				ua = new WebView(mActivity).getSettings().getUserAgentString();
		} catch (Exception e1) {
			ua = System.getProperty("http.agent");
		}
		if (adRequest != null) {
			adRequest.setUserAgent(ua);
		}
		createProgressLoader();
		final MVDOAppResolverTask adInitTask = new MVDOAppResolverTask(mActivity, MVDOMediaPlayer.this,mAdlistener);
		Thread adInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String adUrl= MVDOAppResolverData.getConfiguration(MVDOConstants.AD_URL_MP_SDK);
				// Added to the request before the target params and the fetch URL are built from
				// it.
				if (testDevices != null && adRequest != null) {
					for (String device : testDevices) {
						adRequest.addTestDevice(device);
					}
				}
				targetParams = MVDOAdUtil.getStringFinalTargetParams(adRequest, mActivity);
				if (adUrl == null) {
					adInitTask.setInitCompleteListener(new MVDOAppResolverTask.AdInitCompleteListener() {
						@Override
						public void onInitComplete() {
							final String adFetchUrl = MVDOUrlBuilder.getAdFetchURL(mAdUnitId, mActivity, targetParams,adRequest);
							MVDOAdUtil.log(LOG_TAG, "adFetchUrl " + adFetchUrl);
							fetchAd(adFetchUrl);
						}

						@Override
						public void onError() {
							MVDOMediaPlayer.this.doAfterFetchAd(null, null);
						}
					});
					adInitTask.execute(mAdUnitId);
				} else {
					final String adFetchUrl = MVDOUrlBuilder.getAdFetchURL(mAdUnitId, mActivity,targetParams,adRequest);
					MVDOAdUtil.log(LOG_TAG, "adFetchUrl " + adFetchUrl);
					fetchAd(adFetchUrl);
					MVDOAdUtil.log(LOG_TAG, "AdInitTask already called");
				}
			}
		});
		adInitThread.start();
	}

	/**
	 * Each call creates a new fetcher task and keeps the latest one in mAdFetcher.
	 */
	private void fetchAd(final String adFetchUrl) {
		mAdFetcher = new MVDOAdFetcherTask(mActivity, MVDOMediaPlayer.this,mAdlistener);
		mAdFetcher.execute(adFetchUrl);
	}

	@Override
	public void setAdListener(MVDOAdListener listener) {
		mAdlistener = listener;
	}

	@Override
	public void stopLoading() {
	}

	/**
	 * Fills the parent, with a black background behind any video that does not fill it.
	 */
	private void setViewLayoutParams() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setBackgroundColor(Color.BLACK);
	}
	
	/**
	 * Receives the parser and the local media path, either of which may be null. The main view is
	 * always built; the ad view and overlay are built only for a non-blank media URL, preferring
	 * the downloaded file to the URL. The overlay is added only when template HTML exists, and
	 * with no ad the main view is added at once. Exceptions are printed and swallowed.
	 */
	public void doAfterFetchAd(MVDOVastXmlParser result, String tempPath) {
        try {
			mVastXmlParser = result;
			mTempPath = tempPath;
			MVDOAdUtil.log(LOG_TAG, "mVastXmlParser: " + mVastXmlParser);
			// Built first, so the ad's listeners can hand over to it.
			createVideoPlayerForMainContent();
			if (result != null && result.getMediaFileUrl()!=null && !result.getMediaFileUrl().trim().equals(""))
			{
				MVDOAdUtil.log(LOG_TAG,"URL for media file: "+result.getMediaFileUrl());  
				createWebTemplates();
				executeBluekaiScript();
				if (tempPath != null) createVideoPlayer(tempPath);
				else createVideoPlayer(result.getMediaFileUrl());
				
				MVDOAdUtil.log(LOG_TAG, "result.getTemplatesData(): " + result.getTemplatesData());
				if (result.getTemplatesData() != null && !result.getTemplatesData().trim().equals(""))
				{
					mWebView.loadHtmlData(result.getTemplatesData());
					addView(mWebView);
				}
			}
			else
			{
				Log.e(LOG_TAG, "Invalid media file");
				addView(mVideoView);
			}
			// Raises the loader above the views just added; the ad or main prepared listener later
			// takes it down.
			showProgressBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loader and brings it in front of all children, on the UI thread. Ad onPrepared
	 * hides it, and main onPrepared removes it once the main content is not being held.
	 */
	private void showProgressBar() {
		mActivity.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 try {
		    		 mProgressBar.setVisibility(View.VISIBLE);
			    	 mProgressBar.bringToFront();
			    	 mProgressBar.requestLayout();
			    	 mProgressBar.invalidate();	
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	 
		     }
		});
	}
	
	/**
	 * Focus loss pauses an unfinished ad, sends the pause tracker and records its furthest
	 * position; focus gain seeks back there, resumes and sends the resume tracker. After a skip,
	 * or when no ad is active, only the main view's furthest position is kept, for its prepared
	 * listener.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		try {
		if (!isSkip)
		{
			if (hasWindowFocus) {
				if (mAdVideoView != null && isVideoPause
						&& !isCompleteTrackerFired && !isErrorInAdVideo) 
				{
					isVideoPause = false;
					MVDOAdUtil.log(LOG_TAG, "resume stopPosition: "+stopPosition);
					mAdVideoView.seekTo(stopPosition);
					mAdVideoView.start();
					mAdVideoView.requestFocus();
					// Only a streamed ad, with no local file, hides the overlay and shows the
					// loader here; the ad's prepared listener reverses both.
					if (mTempPath==null) {
						mWebView.setVisibility(INVISIBLE);	
						showProgressBar();
					}
					
					executeEventTracker(10, "resume");
				}
			} else {
				if (mAdVideoView!=null && !isCompleteTrackerFired && !isErrorInAdVideo) {
					isVideoPause=true;
					executeEventTracker(9, "pause");
					int currStopPosition = mAdVideoView.getCurrentPosition();
					MVDOAdUtil.log(LOG_TAG, "pause currStopPosition: "+currStopPosition);
					// The position only moves forward: with stopPosition at 12000 and a current
					// position of 0, 12000 is kept.
					if (currStopPosition < stopPosition) {
						MVDOAdUtil.log(LOG_TAG, "do nothing...");
					}
					else
					{
						stopPosition = currStopPosition;
					}
					mAdVideoView.pause();
				}
				else
				{
					int currStopPosition = mVideoView.getCurrentPosition();
					if (currStopPosition < stopPositionMain) {
						MVDOAdUtil.log(LOG_TAG, "do nothing...");
					}
					else
					{
						stopPositionMain = currStopPosition;
					}
				}
			}
		}
		else
		{
			int currStopPosition = mVideoView.getCurrentPosition();
			if (currStopPosition < stopPositionMain) {
				MVDOAdUtil.log(LOG_TAG, "do nothing...");
			}
			else
			{
				stopPositionMain = currStopPosition;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the block above threw, so each return of focus allows one more click
		// tracker call.
		if (hasWindowFocus) {
			isClickTrackerFired = false;
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	/**
	 * Stops the timer, deletes the downloaded ad file and tears down the overlay before removing
	 * the main view and the loader.
	 */
	@Override
	protected void onDetachedFromWindow() {
		cancelTimer();
		MVDOAdUtil.deleteFile(mTempPath);
		try {
			if (mWebView != null) {
				mWebView.destroyWebView();
				removeView(mWebView);
				mWebView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeView(mVideoView);
		removeView(mProgressBar);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Timer.cancel stops future ticks; clearing the field lets startCurrentTimeTimer schedule a
	 * fresh timer for the next ad.
	 */
	private void cancelTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends every impression URL through one MVDOTrackerTask; the flag is set before the parser
	 * check, so no retry happens even when there was no parser.
	 */
	private void executeImpressionTracker() {
		MVDOAdUtil.log(LOG_TAG, "Start calling impression tracker");
		if (!isImpressionTrackerFired)
		{
			isImpressionTrackerFired = true;
			if (mVastXmlParser != null) {
				List<String> list = mVastXmlParser.getImpressionTrackerUrl();
				if (list != null) {
					MVDOAdUtil.log(LOG_TAG,"list size: " + list.size());
					String[] trackerUrls = new String[list.size()];
					list.toArray(trackerUrls);
					if (trackerUrls != null) {
						MVDOTrackerTask trackerTask = new MVDOTrackerTask(mActivity);
						trackerTask.execute(trackerUrls);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up tracking URLs by event id (as used here: 2 start, 3 to 5 quartiles, 6 complete, 9
	 * pause, 10 resume, 12 skip) and sends them; after a replacement ad, only the first URL gets
	 * the video id.
	 */
	private void executeEventTracker(int eventId, String eventType) {
		MVDOAdUtil.log(LOG_TAG, "Start calling " + eventType + " event tracker");
		if (mVastXmlParser != null) {
			List<String> list = mVastXmlParser.getTrackingByType(eventId);
			String[] trackerUrls = new String[list.size()];
			list.toArray(trackerUrls);
			if (trackerUrls != null) {
				MVDOTrackerTask trackerTask = new MVDOTrackerTask(mActivity);
				if (isOnPlayAd && trackerUrls.length > 0 ) {
					trackerUrls[0] = replaceVideoId(trackerUrls[0], mVideoId);
				}
				trackerTask.execute(trackerUrls);
			}
		}
	}
	
	// Rebuilds the tracker url with its eighth "/"-separated segment replaced by the given id
	private String replaceVideoId(String firstTrackerUrl, String id) {
		MVDOAdUtil.log(LOG_TAG,"id for new Tracker url: " + id);
		String newTrackerUrl = firstTrackerUrl;
		if (firstTrackerUrl != null) {
			newTrackerUrl = "";
			String[] segments = firstTrackerUrl.split("/");
			if (segments != null) {
				for (int i = 0; i < segments.length; i++) {
					if (i == 7) {
						newTrackerUrl += "/" + id;
					} else if (i != 0) {
						newTrackerUrl += "/" + segments[i];
					} else {
						newTrackerUrl = segments[i];
					}
				}
				MVDOAdUtil.log(LOG_TAG,"new Tracker url: " + newTrackerUrl);
			}
		}
		return newTrackerUrl;
	}
	
	/**
	 * Once per focus gain: the flag is reset in onWindowFocusChanged, so repeated touches within
	 * one session send nothing more.
	 */
	private void executeClickTracker() {
		if (!isClickTrackerFired)
		{
			isClickTrackerFired = true;
			MVDOAdUtil.log(LOG_TAG, "Start calling click tracker");
			if (mVastXmlParser != null) {
				List<String> list = mVastXmlParser.getClickTrackingUrl();
				String[] trackerUrls = new String[list.size()];
				list.toArray(trackerUrls);
				if (trackerUrls != null) {
					MVDOTrackerTask trackerTask = new MVDOTrackerTask(mActivity);
					trackerTask.execute(trackerUrls);
				}
			}
		}
	}
	
	/**
	 * A VideoView that reports pause, resume and seek to its listener; a start after a pause
	 * counts as a resume, while a plain start does not.
	 */
	public class VDOVideoView extends VideoView {
		private VDOVideoListener mVideoViewListener;
		private boolean mIsOnPauseMode = false;
		public VDOVideoView(Context context) {
			super(context);
		}

		public void setVideoViewListener(VDOVideoListener listener) {
			mVideoViewListener = listener;
		}

		@Override
		public void pause() {
			super.pause();
			if (mVideoViewListener != null) {
				mVideoViewListener.onPause();
			}
			mIsOnPauseMode = true;
		}

		@Override
		public void start() {
			if (mIsOnPauseMode) {
				if (mVideoViewListener != null) {
					mVideoViewListener.onResume();
				}
				mIsOnPauseMode = false;
			}
			super.start();
		}

		@Override
		public void resume() {
			super.resume();
		}
		
		@Override
		public void seekTo(int msec) {
			super.seekTo(msec);
			if (mVideoViewListener != null) {
				mVideoViewListener.onTimeBarSeekChanged(msec);
			}
		}
	}

	public interface VDOVideoListener {
		void onPause();
		void onResume();
		void onTimeBarSeekChanged(int currentTime);
	}
	
	/**
	 * While the ad view is shown, it decides the answer; otherwise the main content does.
	 */
	public boolean isPlaying() {
		// The ad view is removed on completion with auto-close, skip, close or error, so the
		// getParent check moves the answer to the main content.
		if (mAdVideoView != null && mAdVideoView.getParent() == this) {
			return mAdVideoView.isPlaying();
		} else if (mVideoView != null) {
			return mVideoView.isPlaying();
		}
		return false;
	}
	
	/**
	 * Duration and position come from the main content only, never from the ad, and are 0 before
	 * doAfterFetchAd builds it.
	 */
	public int getDuration() {
		if (mVideoView != null) {
			return mVideoView.getDuration();
		}
		return 0;
	}
	
	public int getCurrentPosition() {
		if (mVideoView != null) {
			return mVideoView.getCurrentPosition();
		}
		return 0;
	}
	
	/**
	 * Pauses whichever view is playing, while start below calls start on both existing views
	 * without checking which one is shown.
	 */
	public void pause() {
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
		}
		if (mAdVideoView != null && mAdVideoView.isPlaying()) {
			mAdVideoView.pause();
		}
	}
	
	public void start() {
		if (mVideoView != null) {
			mVideoView.start();
		}
		if (mAdVideoView != null) {
			mAdVideoView.start();
		}
	}
	
	/**
	 * Seeking and stopping act only on the main content.
	 */
	public void seekTo(int pos) {
		if (mVideoView != null) {
			mVideoView.seekTo(pos);
		}
	}
	
	public void stopPlayback() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}
	
	/**
	 * Builds an android.resource URI for a raw resource in the app's own package; it is used only
	 * if set before the ad fetch ends.
	 */
	public void setVideoId(int resId) {
		videoUri = Uri.parse("android.resource://" + mActivity.getPackageName() + "/" + resId);
		if (videoUri != null) {
			MVDOAdUtil.log(LOG_TAG, "videoUri: " + videoUri.toString());
		}
	}
	
	public void setVideoPath(String path) {
		videoUri = Uri.parse(path);
		if (videoUri != null) {
			MVDOAdUtil.log(LOG_TAG, "videoUri: " + videoUri.toString());
		}
	}
	
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		if (videoUri != null) {
			MVDOAdUtil.log(LOG_TAG, "videoUri: " + videoUri.toString());
		}
	}
	
	/**
	 * Stored and attached to the main view only when that view is created, so it must be set
	 * before the ad fetch ends; the same holds for the three listeners below, to which the main
	 * view's own listeners forward.
	 */
	public void setMediaController(MediaController controller) {
		mMediaPlayerController = controller;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}
	
	/**
	 * Maps parser tags to the level and slicer keys given to the Moat tracker; the map is empty
	 * when there is no parser.
	 */
	private HashMap<String, String> initializeAdIdsValue() {
		HashMap<String, String> adIds = new HashMap<String, String>();
		if (mVastXmlParser != null) {
			adIds.put("level1", mVastXmlParser.getAdvertiserTag());
			adIds.put("level2", mVastXmlParser.getCampaignTag());
			adIds.put("level3", mVastXmlParser.getLineItemTag());
			adIds.put("level4", mVastXmlParser.getCreativeTag());
			adIds.put("slicer1", mVastXmlParser.getSiteAppTag());
			adIds.put("slicer2", mVastXmlParser.getPlacementTag());
		}
		return adIds;
	}
	
	/**
	 * Creates the Moat tracker once, only when the parser's Moat setting equals On, ignoring case;
	 * without a tracker the Moat calls below do nothing.
	 */
	private void initializeMoatNativeVideoTracker() {
		if (mVastXmlParser != null && mVastXmlParser.getMoatOnOff() != null && mVastXmlParser.getMoatOnOff().equalsIgnoreCase("On"))
		{
			if (null == mMoatVideoTracker)
				mMoatVideoTracker = mMoatFactory.createNativeVideoTracker(mVastXmlParser.getMoatPartnerCodeTag(), mActivity.getApplicationContext());
		}
	}
	
	private void moatOnCompletion() {
		if (mMoatVideoTracker != null) {
			Map<String, Object> metadata = new HashMap<String, Object>();
			metadata.put("type", "AdVideoComplete");
			mMoatVideoTracker.dispatchEvent(metadata);
		}
	}
	
	/**
	 * Hands the ad's MediaPlayer and ad view to Moat, with the id map, on each ad prepare.
	 */
	private void moatOnPrepared(MediaPlayer mp) {
		if (mMoatVideoTracker != null) {
			HashMap<String, String> adIds  = initializeAdIdsValue();
			mMoatVideoTracker.trackVideoAd(adIds, mp, mAdVideoView);
		}
	}
}
