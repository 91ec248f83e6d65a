/*
 * Shows one WebView at a fixed position over the activity's view group, all work done on the UI
 * thread. Open creates the view on its first call, inside an AbsoluteLayout placed with the given
 * x, y, width and height, and after that reuses it and loads each new URL. Close detaches the
 * layout, destroys the view and clears the reference, so the next Open builds a new one.
 */
package norveNor;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

public class CWebView {
	private WebView mWebview = null;
	/**
	 * Created with the activity when the object is constructed, so activityRef must already be set
	 * at that point.
	 */
	private AbsoluteLayout mLayout = new AbsoluteLayout(dqActivity.activityRef.get());

	public void Open(final String url_, final int x_, final int y_, final int width_, final int height_) {
		
		dqActivity.activityRef.get().runOnUiThread(new Runnable(){
			public void run() {
				// Position and size are applied only when the view is created; a later Open with
				// different bounds keeps the first placement.
				if (mWebview == null) {
					mWebview = new WebView(dqActivity.activityRef.get());
					mWebview.setLongClickable(false);
				    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width_, height_, x_, y_);
					mWebview.setLayoutParams(params);
					mLayout.addView(mWebview);
					// Defers to the default WebViewClient behaviour, which keeps link navigation
					// inside this view rather than handing it to another app.
					mWebview.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return super.shouldOverrideUrlLoading(view, url);
						}
					});
					dqActivity.activityRef.get().GetViewGroup().addView(mLayout);
				}
		
				mWebview.loadUrl(url_);
			}
		});
	}
	
	public void Close() {
		dqActivity.activityRef.get().runOnUiThread(new Runnable(){
			public void run() {
				// The null check makes Close do nothing when no view is open, including when it is
				// called twice.
				if (mWebview != null) {
					dqActivity.activityRef.get().GetViewGroup().removeView(mLayout);
					mLayout.removeAllViews();
					mWebview.destroy();
					mWebview = null;
				}
			}
		});
	}
}
