package norveNor;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Shows one GIF file through the framework decoder. decodeStatus is 0 before Load, 1 when the
 * decode failed and 2 when it succeeded. Load sizes the view to the GIF's size times the scale.
 */
public class GifView extends ImageView {
	public int decodeStatus = 0;
	private float m_scale = 1.0f;
	private Integer m_repeatcount = null;
	private AnimatedImageDrawable m_anim = null;

	public GifView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.FIT_XY);
	}

	public void SetScale(float scale) {
		m_scale = scale;
	}

	public void Load(String name) {
		try {
			Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(name)));
			// 1フレームだけのGIFはアニメーションにならない
			if ( d instanceof AnimatedImageDrawable ) {
				m_anim = (AnimatedImageDrawable)d;
				if ( m_repeatcount != null ) {
					m_anim.setRepeatCount(m_repeatcount);
				}
			}
			setImageDrawable(d);
			setLayoutParams(new RelativeLayout.LayoutParams((int)(d.getIntrinsicWidth() * m_scale), (int)(d.getIntrinsicHeight() * m_scale)));
			decodeStatus = 2;
		}
		catch (Exception e) {
			dqActivity.Log.e("GifView", "Load failed:" + name + " " + e.toString());
			decodeStatus = 1;
		}
	}

	// Kept until Load when the GIF is not decoded yet.
	public void setRepeatCount(int count) {
		m_repeatcount = count;
		if ( m_anim != null ) {
			m_anim.setRepeatCount(count);
		}
	}

	public void start() {
		if ( m_anim != null ) {
			m_anim.start();
		}
	}

	public void stop() {
		if ( m_anim != null ) {
			m_anim.stop();
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public boolean isAnimating() {
		return m_anim != null && m_anim.isRunning();
	}
}
