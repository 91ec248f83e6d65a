/*
 * Places animated GIF views over the app's drawing area. Positions are given in unscaled app
 * coordinates and converted to screen pixels by a shared scale. SetWindowInfo records that area
 * and scale for all instances and must run before the first Load, which reads them. Load builds
 * the view on the UI thread, so until that task runs the other methods find no view and log, do
 * nothing or return false. All instances share one clipping RelativeLayout, which the first Load
 * creates.
 */
package norveNor;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

public class CAnimatedGif {
	private GifView m_view;
	private Rect m_rect;
	private int m_repeatcount;
	/**
	 * Shared container for every instance's view, sized to the app area times the scale and offset
	 * only horizontally, so child views add the area's top offset themselves.
	 */
	private static RelativeLayout s_baseview = null;
	private static Rect s_apprect =  null;
	private static float s_appscale = 1.0f;
	
	public CAnimatedGif() {
		m_view = null;
		m_rect = new Rect();
		m_repeatcount = 0;
	}
	
	public static void SetWindowInfo(int off_x,int off_y, int w, int h,float app_scale ) {
		
		s_apprect = new Rect(off_x, off_y, off_x+w, off_y+h);
		s_appscale = app_scale;
	}
	
	public boolean IsLoadCompleted(){
		if(m_view!=null && m_view.decodeStatus==2){
			return true;
		}
		else{
			return false;
		}
	}
	
	public void Load( final String name ) {
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
				m_view = new GifView(dqActivity.activityRef.get().getApplicationContext());
				m_view.SetScale(s_appscale);
				m_view.Load(name);
				if ( s_baseview == null ) {
					s_baseview = new RelativeLayout(dqActivity.activityRef.get().getApplicationContext());
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams( (int)(s_apprect.width() * s_appscale),(int)(s_apprect.height() * s_appscale));
					param.setMargins((int)(s_apprect.left * s_appscale), 0, 0, 0);
					s_baseview.setClipChildren(true);
					dqActivity.activityRef.get().GetViewGroup().addView( s_baseview, param );
				}
				s_baseview.addView(m_view);
				// Applies a repeat count set before the view existed, since SetRepeatCount only
				// stores it while m_view is null.
				m_view.setRepeatCount(m_repeatcount);
				m_view.setVisibility(View.GONE);
			}
		});
	}
	
	public void SetPosition( final float x, final float y ) {
		dqActivity.activityRef.get().runOnUiThread(new Runnable() {
			public void run() {
				if ( m_view == null ) {
					dqActivity.Log.d("CAnimatedGif", "SetPosition:not ready view");
				}
				else {
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)m_view.getLayoutParams();
					// Only y adds the area's top offset because the container already carries the
					// left offset; e.g. scale 2, top 10, x 5, y 20 gives margins 10 and 60.
					param.setMargins((int)(x*s_appscale),(int)((s_apprect.top+y)*s_appscale),0,0);
					m_view.setLayoutParams(param);
					// Keeps the bounds in unscaled app coordinates by dividing the pixel size back
					// by the scale.
					m_rect.set((int)x,(int)y,(int)(x+param.width/s_appscale),(int)(y+param.height/s_appscale));
				}
				
			}
		});
	}
	
	public void SetRepeatCount( int count ) {
		m_repeatcount = count;
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "SetRepeatCount:not ready view");
		}
		else {
			m_view.setRepeatCount(count);
		}
	}
	
	public void Start() {
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "Start:not ready view");
		}
		else {
			m_view.start();
		}
	}
	public void Stop() {
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "Stop:not ready view");
		}
		else {
			m_view.stop();
		}
	}
	public void Show() {
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "Show:not ready view");
		}
		else {
			m_view.show();
		}
	}
	public void Hide() {
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "Hide:not ready view");
		}
		else {
			m_view.hide();
		}
	}
	public boolean IsVisible() {
		if(m_view!=null && m_view.getVisibility()==View.VISIBLE){
			return true;
		}
		else{
			return false;
		}
	}
	public boolean IsAnimating() {
		boolean result = false;
		if ( m_view == null ) {
			dqActivity.Log.d("CAnimatedGif", "IsAnimating:not ready view");
		}
		else {
			result =  m_view.isAnimating();
		}
		return result;
	}
	/**
	 * Returns the live Rect, which SetPosition later overwrites in place.
	 */
	public Object GetRect() {
		return m_rect;
	}
}
