/*
 * Example of an app using the video-ad player: an activity showing its main content video (the
 * launching intent's data) with an ad played first. RunExample runs it against the stand-in ad
 * server: mvn -q -B test-compile exec:exec@example
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.elmelia.ads.mp.MVDOAd;
import com.elmelia.ads.mp.MVDOAdListener;
import com.elmelia.ads.mp.MVDOAdRequest;
import com.elmelia.ads.mp.MVDOMediaPlayer;

public class VideoActivity extends Activity {

	/** The app's ad unit id, as the ad network gave it. */
	public static final String AD_UNIT_ID = "example-unit";
	static final String TAG = "VideoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MVDOMediaPlayer player = new MVDOMediaPlayer(this, AD_UNIT_ID);
		player.setVideoURI(getIntent().getData());
		player.setAdListener(new MVDOAdListener() {
			public void onReceiveAd(MVDOAd ad) { Log.i(TAG, "ad received"); }
			public void onFailedToReceiveAd(MVDOAd ad, MVDOAdRequest.MVDOErrorCode errorCode) { Log.i(TAG, "no ad: " + errorCode); }
			public void onPresentScreen(MVDOAd ad) {}
			public void onDismissScreen(MVDOAd ad) {}
			public void onLeaveApplication(MVDOAd ad) {}
		});
		player.setOnPreparedListener(mp -> Log.i(TAG, "main content prepared"));
		player.setOnCompletionListener(mp -> Log.i(TAG, "main content finished"));
		setContentView(player);
		player.loadAd(new MVDOAdRequest().addKeyword("sports"));
	}
}
