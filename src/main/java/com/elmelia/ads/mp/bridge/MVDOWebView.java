package com.elmelia.ads.mp.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmelia.ads.mp.MVDOMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The overlay web view shown over the ad video.
 * 
 * Page to Java: the page navigates to mraid://COMMAND?PARAMS, e.g.
 *   mraid://skipAd
 *   mraid://wrapperClick
 *   mraid://playAd?url=ENCODED_MEDIA_URL&videoId=ID
 *   mraid://autoClose?value=on   (or value=off)
 *   mraid://closeAd
 * Each becomes its MVDOCommand, which hands the request to the display controller's listener.
 * 
 * Java to page: the page defines these JavaScript functions, called with whole numbers:
 *   fireTotalTime(seconds)    the ad's duration
 *   fireCurrentTime(seconds)  the ad's position, about every second
 *   fireVideoFlag(flag)       0 when the ad starts, 1 when it completes
 */
public class MVDOWebView extends WebView {

    static final String COMMAND_SCHEME = "mraid";

    private MVDOMediaPlayer.SkipListener mSkipListener;
    private MVDOMediaPlayer.PlayAdListener mPlayAdListener;
    private MVDOMediaPlayer.AutoCloseAdListener mAutoCloseAdListener;
    private MVDOMediaPlayer.CloseAdListener mCloseAdListener;
    private MVDOMediaPlayer.WrapperClickListener mWrapperClickListener;
    private DisplayController mDisplayController = new DisplayController();

    public MVDOWebView(Activity activity) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleCommand(url);
            }
        });
    }

    /**
     * Runs the command a mraid:// url names. Returns true for any mraid:// url (an unknown
     * command is dropped), false for other urls, which load as usual.
     */
    public boolean handleCommand(String url) {
        Uri uri = Uri.parse(url);
        if (!COMMAND_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        String commandName = uri.getHost();
        MVDOCommand command = null;
        if ("skipAd".equalsIgnoreCase(commandName)) {
            command = new MraidCommandSkipAd(params, this);
        } else if ("wrapperClick".equalsIgnoreCase(commandName)) {
            command = new MraidCommandWrapperClick(params, this);
        } else if ("playAd".equalsIgnoreCase(commandName)) {
            command = new MraidCommandPlayAd(params, this);
        } else if ("autoClose".equalsIgnoreCase(commandName)) {
            command = new MraidCommandAutoCloseAd(params, this);
        } else if ("closeAd".equalsIgnoreCase(commandName)) {
            command = new MraidCommandCloseAd(params, this);
        }
        if (command != null) {
            command.execute();
        }
        return true;
    }

    public DisplayController getDisplayController() {
        return mDisplayController;
    }

    public void setSkipListener(MVDOMediaPlayer.SkipListener listener) {
        mSkipListener = listener;
    }

    public void setPlayAdListener(MVDOMediaPlayer.PlayAdListener listener) {
        mPlayAdListener = listener;
    }

    public void setAutoCloseAdListener(MVDOMediaPlayer.AutoCloseAdListener listener) {
        mAutoCloseAdListener = listener;
    }

    public void setCloseAdListener(MVDOMediaPlayer.CloseAdListener listener) {
        mCloseAdListener = listener;
    }

    public void setWrapperClickListener(MVDOMediaPlayer.WrapperClickListener listener) {
        mWrapperClickListener = listener;
    }

    public void fireTotalTime(int seconds) {
        callPage("fireTotalTime(" + seconds + ")");
    }

    public void fireCurrentTime(int seconds) {
        callPage("fireCurrentTime(" + seconds + ")");
    }

    public void fireVideoFlag(int flag) {
        callPage("fireVideoFlag(" + flag + ")");
    }

    private void callPage(String script) {
        loadUrl("javascript:" + script);
    }

    public void loadHtmlData(String html) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Stops the page and drops the listeners, so no later command reaches the player.
     */
    public void destroyWebView() {
        stopLoading();
        mSkipListener = null;
        mPlayAdListener = null;
        mAutoCloseAdListener = null;
        mCloseAdListener = null;
        mWrapperClickListener = null;
    }

    /**
     * Hands each overlay request to the listener set for it; one not set drops the request.
     */
    public class DisplayController {

        public void skipAd() {
            if (mSkipListener != null) mSkipListener.onSkipAd();
        }

        public void wrapperClick() {
            if (mWrapperClickListener != null) mWrapperClickListener.onWrapperClick();
        }

        public void playAd(String url, String videoId) {
            if (mPlayAdListener != null) mPlayAdListener.onPlayAd(url, videoId);
        }

        public void autoCloseAd(boolean autoClose) {
            if (mAutoCloseAdListener != null) mAutoCloseAdListener.onAutoCloseAd(autoClose);
        }

        public void closeAd() {
            if (mCloseAdListener != null) mCloseAdListener.onCloseAd();
        }
    }
}
