/*
 * Runs a web login flow inside a full-screen translucent dialog that hosts a WebView, then turns
 * the result cookies into SDK state. Cookies are cleared when the dialog is created and again on
 * dismiss, so each session reads only cookies set during that session. A spinner is shown on each
 * page start and hidden on each page finish. After a finished page whose last path segment names a
 * result page, the status cookie decides which token is saved and which QuanemexState is set, and
 * then the dialog is dismissed and the listener is called. The isDetached flag, kept by the attach
 * and detach callbacks, stops spinner and dismiss calls on a window that has already gone.
 */
package com.quanemex.sdk.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quanemex.sdk.Quanemex;
import com.quanemex.sdk.core.QuanemexCore;
import com.quanemex.sdk.handler.QuanemexHandler;
import com.quanemex.sdk.log.QuanemexLog;
import com.quanemex.sdk.state.QuanemexState;
import com.quanemex.sdk.util.QuanemexUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class QuanemexLoginDialog extends Dialog {

    private static final String TAG = "QuanemexLoginDialog";
    public static final String DOMAIN = "login.sdkvendor.example";
    /**
     * Last path segments of the result pages; parseCookie reads cookies only after one of these
     * four pages finishes, and matches them ignoring case.
     */
    private static final String JMB_LOGIN = "JMBLogin.aspx";
    private static final String FB_LOGIN = "FBLogin.aspx";
    private static final String GOOGLE_PLUS_LOGIN = "GPLogin.aspx";
    private static final String PLAYDIRECT = "Default.aspx";
    private QuanemexHandler.Listener mListener;

    private String mUrl;
    private String gameId;

    /**
     * Typed as Object but holding a String, so the containsKey and get calls on the Map<String,
     * String> in parseCookie still match the "status" entry by string equality.
     */
    public static final Object COOKIE_STATUS_KEY = "status";
    private static final String COOKIE_TOKEN_KEY = "token";
    private static final String COOKIE_ERROR_KEY = "error";
    /**
     * Any cookie whose name contains this text is unpacked as nested "&"-separated pairs by
     * extractCookies.
     */
    private static final String COOKIE_QUANEMEX_KEY = "jmb";
    private static final String COOKIE_QUANEMEX_LOGIN_KEY = "jmblogin";
    private static final String COOKIE_CREATE_KEY = "create";
    private static final String COOKIE_LOAD_KEY = "load";

    /**
     * The same fixed body is passed to onResponse for every handled status, including error and
     * unsupported ones; the real outcome is read from the core state and the error message.
     */
    private static final String parseCookieCompleteJson = "{\"status\":\"PARSE_COOKIE_COMPLETE\"}";
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private FrameLayout mContent;
    private boolean isDetached = false;

    /**
     * A null or empty url or gameId leaves that field null, and with no url setUpWebView loads no
     * page. The dialog is not cancelable, so it closes only through this class's own dismiss
     * calls.
     */
    public QuanemexLoginDialog(Context context, String gameId, String url, QuanemexHandler.Listener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        if (!QuanemexUtil.isNullOrEmpty(url)) {
            this.mUrl = url;
        }
        if (!QuanemexUtil.isNullOrEmpty(gameId)) {
            this.gameId = gameId;
        }

        QuanemexLog.i(TAG, "url: " + url);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.mListener = listener;
    }

    @Override
    public void dismiss() {
        // Cookies are cleared on close as well as on open. On older platforms this branch only
        // stops the sync started through CookieSyncManager in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().stopSync();
        }
        if (this.mWebView != null) {
            this.mWebView.stopLoading();
        }

        // Once the window is detached, the spinner and super.dismiss are skipped. mSpinner is
        // created in onCreate, so this branch relies on the dialog having been shown first.
        if (!this.isDetached) {
            if (this.mSpinner.isShowing())
                this.mSpinner.dismiss();
            super.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        this.isDetached = true;
        super.onDetachedFromWindow();
    }


    @Override
    public void onAttachedToWindow() {
        this.isDetached = false;
        super.onAttachedToWindow();
    }

    /**
     * The order of steps matters: cookies are cleared before any page loads, the title feature is
     * requested before setContentView as Dialog requires, and the content view is set last, after
     * the WebView is built into mContent.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing first keeps a status cookie left over from an earlier session from being
            // read as this session's result.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().removeAllCookie();
        }

        this.mSpinner = new ProgressDialog(getContext());
        this.mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mSpinner.setMessage("Loading...");
        this.mSpinner.setCancelable(false);
        this.mSpinner.setCanceledOnTouchOutside(false);
        // On cancel, the login is reported as USER_CANCEL: the core state becomes ERROR and the
        // listener gets code -1.
        this.mSpinner.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
                QuanemexCore.getInstance().setState(QuanemexState.ERROR);
                Quanemex.setErrorMessage("USER_CANCEL");
                if (mListener != null) {
                    mListener.onErrorResponse(-1, "USER_CANCEL");
                }
            }

        });


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mContent = new FrameLayout(getContext());

        calculateSize();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setUpWebView();
        setContentView(mContent);
    }

    /**
     * Sizes the dialog window to the full pixel size of the default display, so with
     * FLAG_FULLSCREEN it covers the whole screen.
     */
    @SuppressWarnings("deprecation")
    private void calculateSize() {
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        getWindow().setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The WebView starts invisible and is made visible by the first onPageFinished. Its container
     * is padded by getMargin on each side and filled with 0x80000000, a black whose alpha byte is
     * half of full, so the screen behind shows through around the page.
     */
    @SuppressWarnings("deprecation")
    private void setUpWebView() {

        LinearLayout webViewContainer = new LinearLayout(getContext());
        this.mWebView = new WebView(getContext());
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setLoadWithOverviewMode(true);
        this.mWebView.getSettings().setUseWideViewPort(true);
        this.mWebView.setVerticalScrollBarEnabled(false);
        this.mWebView.setHorizontalScrollBarEnabled(false);

        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        this.mWebView.setVisibility(View.INVISIBLE);


        int margin = getMargin();
        webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        webViewContainer.setOrientation(LinearLayout.VERTICAL);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.setGravity(Gravity.CENTER);
        webViewContainer.setBackgroundColor(0x80000000);
        webViewContainer.addView(this.mWebView);
        mContent.addView(webViewContainer);

        if (!QuanemexUtil.isNullOrEmpty(mUrl)) {
            this.mWebView.loadUrl(mUrl);
        }
        this.mWebView.setWebViewClient(new QuanemexWebViewClient());
    }

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Converts 18 dp to pixels, rounding to the nearest pixel: at density 2.0 it gives (int)(36 +
     * 0.5) = 36, and at density 1.5 it gives (int)(27 + 0.5) = 27.
     */
    private int getMargin() {
        int padding_in_dp = 18;
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (padding_in_dp * scale + 0.5f);
    }

    private class QuanemexWebViewClient extends WebViewClient {
        private static final String COOKIE_TRIAL_KEY = "trial";

        public QuanemexWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] onPageFinished with url: " + url);
            super.onPageFinished(view, url);
            String cookie = CookieManager.getInstance().getCookie(url);

            if (!QuanemexLoginDialog.this.isDetached) {
                QuanemexLoginDialog.this.mSpinner.dismiss();
            }
            QuanemexLoginDialog.this.mContent.setBackgroundColor(Color.TRANSPARENT);
            QuanemexLoginDialog.this.mWebView.setVisibility(View.VISIBLE);
            Uri resultUrl = Uri.parse(url);
            String lastSegment = resultUrl.getLastPathSegment();
            // Only the presence of the cookie is logged, not its value.
            QuanemexLog.e(TAG, "Cookie: " + (cookie == null ? "none" : "present"));
            if (!QuanemexUtil.isNullOrEmpty(cookie)) {
                parseCookie(cookie, lastSegment);
            }
        }

        /**
         * Every handled status follows the same order: save the token, set the core state,
         * dismiss, then call the listener, so the listener sees the state that has just been set.
         * A result page that has no status key leaves the dialog open and calls nothing.
         */
        private void parseCookie(String cookies, String lastSegment) {
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] parseCookie lastSegment: " + lastSegment);

            if (QuanemexUtil.isNullOrEmpty(lastSegment)) return;

            // Only the login result pages carry the status cookie
            if (!lastSegment.equalsIgnoreCase(QuanemexLoginDialog.JMB_LOGIN)
                    && !lastSegment.equalsIgnoreCase(QuanemexLoginDialog.FB_LOGIN)
                    && !lastSegment.equalsIgnoreCase(QuanemexLoginDialog.GOOGLE_PLUS_LOGIN)
                    && !lastSegment.equalsIgnoreCase(QuanemexLoginDialog.PLAYDIRECT)
                    ) {
                return;
            }

            if (cookies == null) {
                QuanemexLog.e(TAG, "[QuanemexWebViewClient] cookie is null");
                return;
            } else {
                Map<String, String> mCookies = extractCookies(cookies);
                if (null != mCookies && mCookies.containsKey(COOKIE_STATUS_KEY)) {
                    // The value is trimmed before the status is compared with each key, ignoring
                    // case.
                    String status = new String(mCookies.get(COOKIE_STATUS_KEY).trim());
                    QuanemexLog.i(TAG, "[QuanemexLoginDialog] Status: " + status);
                    // "create" stores the optional token as the access token and sets
                    // CREATE_ACCOUNT.
                    if (status.equalsIgnoreCase(COOKIE_CREATE_KEY)) {
                        if (mCookies.containsKey(COOKIE_TOKEN_KEY)) {
                            String token = new String(mCookies.get(COOKIE_TOKEN_KEY));
                            QuanemexCore.getInstance().save("quanemexAccessToken", token);
                        }
                        QuanemexCore.getInstance().setState(QuanemexState.CREATE_ACCOUNT);
                        QuanemexLoginDialog.this.dismiss();
                        mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);

                        return;
                    } else if (status.equalsIgnoreCase(COOKIE_QUANEMEX_LOGIN_KEY)) {
                        if (mCookies.containsKey(COOKIE_TOKEN_KEY)) {

                            String token = new String(mCookies.get(COOKIE_TOKEN_KEY));
                            QuanemexCore.getInstance().saveInfo(gameId, token);
                            QuanemexCore.getInstance().deleteSharedPreferenceValue("guest_token");
                            QuanemexCore.getInstance().setState(QuanemexState.PLAY_BY_QUANEMEX);
                            QuanemexLoginDialog.this.dismiss();
                            mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);
                        } else {
                            Quanemex.setErrorMessage("EMPTY_TOKEN");
                            QuanemexCore.getInstance().setState(QuanemexState.ERROR);
                            QuanemexLoginDialog.this.dismiss();
                            mListener.onErrorResponse(HttpURLConnection.HTTP_OK, "EMPTY_TOKEN");
                        }
                        return;
                    } else if (status.equalsIgnoreCase(COOKIE_TRIAL_KEY)) {
                        QuanemexCore.getInstance().setState(QuanemexState.DIRECT_PLAY);
                        if (mCookies.containsKey(COOKIE_TOKEN_KEY)) {
                            String token = new String(mCookies.get(COOKIE_TOKEN_KEY));
                            QuanemexCore.getInstance().save("guest_token", token);
                        }
                        QuanemexLoginDialog.this.dismiss();
                        mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);
                        return;
                    } else if (status.equalsIgnoreCase(COOKIE_ERROR_KEY)) {
                        // On an error status the server puts the message text in the token field;
                        // without one the message is empty.
                        Quanemex.setErrorMessage(mCookies.containsKey(COOKIE_TOKEN_KEY) ? mCookies.get(COOKIE_TOKEN_KEY) : "");
                        QuanemexCore.getInstance().setState(QuanemexState.ERROR);
                        QuanemexLoginDialog.this.dismiss();
                        mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);
                        return;
                    } else if (status.equalsIgnoreCase(COOKIE_LOAD_KEY)) {
                        if (mCookies.containsKey(COOKIE_TOKEN_KEY)) {
                            String token = new String(mCookies.get(COOKIE_TOKEN_KEY));
                            QuanemexCore.getInstance().save("quanemexAccessToken", token);
                        }
                        QuanemexCore.getInstance().setState(QuanemexState.LOAD);
                        QuanemexLoginDialog.this.dismiss();
                        mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);
                        return;
                    } else {
                        Quanemex.setErrorMessage("UNSUPPORTED");
                        QuanemexCore.getInstance().setState(QuanemexState.ERROR);
                        QuanemexLoginDialog.this.dismiss();
                        mListener.onResponse(HttpURLConnection.HTTP_OK, parseCookieCompleteJson.getBytes(), null);
                        return;
                    }
                }
            }
        }

        /**
         * Flattens the cookie header into one map. For "a=1; jmb=status=jmblogin&token=abc; b" it
         * gives a to 1, status to jmblogin and token to abc, while "b", which has no "=", is
         * dropped. Nested pairs share the map with the outer cookies, so a later key with the same
         * name overwrites an earlier one.
         */
        private Map<String, String> extractCookies(String stringCookie) {
            if (stringCookie == null) return null;
            if (QuanemexUtil.isNullOrEmpty(stringCookie)) return null;

            Map<String, String> mCookies = new HashMap<String, String>();

            // extract the cookies
            String[] mCookiesArr = stringCookie.split(";");
            // A non-empty string can still split into nothing: ";;;".split(";") drops all trailing
            // empty parts and returns a zero-length array.
            if (mCookiesArr.length == 0)
                return null;

            for (int i = 0; i < mCookiesArr.length; i++) {
                String[] mPairArr = mCookiesArr[i].split("=", 2);
                if (mPairArr.length == 2) {
                    // The quanemex cookie holds its own "&"-separated key=value pairs
                    if (mPairArr[0].trim().contains(COOKIE_QUANEMEX_KEY)) {
                        String[] mQuanemexValueArr = mPairArr[1].trim().split("&");
                        for (int j = 0; j < mQuanemexValueArr.length; j++) {
                            // This split has no limit, so "token=ab=c" gives three parts and is
                            // dropped, while "x=" gives just ["x"] and is stored as an empty
                            // value.
                            String[] mPairTmp = mQuanemexValueArr[j].split("=");
                            if (mPairTmp.length == 2)
                                mCookies.put(mPairTmp[0].trim(), mPairTmp[1].trim());
                            if (mPairTmp.length == 1)
                                mCookies.put(mPairTmp[0].trim(), "");
                        }
                    } else
                        mCookies.put(mPairArr[0].trim(), mPairArr[1].trim());
                }
            }

            return mCookies;
        }

        /**
         * Returning false keeps every navigation inside this WebView, so each redirect runs
         * through onPageStarted and onPageFinished and its cookies can be checked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                String url) {
            return false;
        }

        /**
         * The listener gets the WebView error code and description, and is called before the
         * spinner and dialog are closed.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] onReceivedError");
            // A failed image or other subresource leaves the login page open.
            if (!request.isForMainFrame()) return;
            if (mListener != null) {
                mListener.onErrorResponse(error.getErrorCode(), error.getDescription().toString());
            }
            if (!QuanemexLoginDialog.this.isDetached)
                QuanemexLoginDialog.this.mSpinner.dismiss();
            QuanemexLoginDialog.this.dismiss();
            super.onReceivedError(view, request, error);
        }

        /**
         * From API 23 the WebView calls the overload above, whose super call forwards here, so
         * only older platforms are handled here.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] onReceivedError");
            if (mListener != null) {
                mListener.onErrorResponse(errorCode, description);
            }
            if (!QuanemexLoginDialog.this.isDetached)
                QuanemexLoginDialog.this.mSpinner.dismiss();
            QuanemexLoginDialog.this.dismiss();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Cancelling refuses the page that has the certificate error. When the window is still
         * attached, the spinner and dialog are closed too. Unlike the load-error handlers, this
         * method makes no listener call.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] onReceivedSslError");
            if (QuanemexLoginDialog.this.isDetached) {
                handler.cancel();
            } else {
                handler.cancel();
                QuanemexLoginDialog.this.mSpinner.dismiss();
                QuanemexLoginDialog.this.dismiss();
            }
        }

        /**
         * Shows the spinner for each navigation, redirects included; the matching onPageFinished
         * hides it again.
         */
        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            QuanemexLog.i(TAG, "[QuanemexWebViewClient] onPageStarted loading URL: " + url);
            if (!QuanemexLoginDialog.this.isDetached)
                QuanemexLoginDialog.this.mSpinner.show();
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Moves back through the WebView's history first. At the first page it asks for confirmation:
     * the positive button dismisses the dialog and finishes the activity from
     * Quanemex.getActivity(), and the negative button does nothing, so the dialog stays open.
     */
    @Override
    public void onBackPressed() {
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage("確定要返回嗎?");
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    QuanemexLoginDialog.this.dismiss();
                    Quanemex.getActivity().finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog,
                        int which) {
                }
            });
            builder.create().show();
        }
    }
}
