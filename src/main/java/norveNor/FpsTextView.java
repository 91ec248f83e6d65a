/*
 * Counts redraws of this view and turns each 500 ms window into a frames-per-second sample: for
 * example, 30 counted draws over 500 ms give 30 * 1000 / 500 = 60. Only the newest four samples
 * are kept, and the text shows their maximum above their minimum. The first sample is 0 because
 * mTime and mCount both start at 0.
 */
package norveNor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;

public class FpsTextView extends TextView {
	public static final int INTERVAL = 500; // milliseconds
	public static final int LIST_SIZE = 4;
	private long mTime = 0;
	private int mCount = 0;
	private LinkedList<Float> mFpsList = new LinkedList<Float>();

	public FpsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FpsTextView(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final long now = System.currentTimeMillis();
		// The draw that closes a window starts the next one, since mCount is reset to 0 rather
		// than incremented.
		if (now - mTime >= INTERVAL) {
			final float fps = (float) (mCount * 1000) / (now - mTime);
			mFpsList.offer(fps);
			// Drops the oldest samples so at most LIST_SIZE remain.
			while (mFpsList.size() > LIST_SIZE) {
				mFpsList.remove();
			}
			mTime = now;
			mCount = 0;
			post(new Runnable() {
				@Override
				public void run() {
					// Sorting a copied array leaves the list in arrival order; after sorting, the
					// last element is the highest sample and the first is the lowest.
					Float[] fpss = mFpsList.toArray(new Float[0]);
					Arrays.sort(fpss);
					setText(String.format("%4.1f%n%4.1f", fpss[fpss.length - 1], fpss[0]));
				}
			});
		} else {
			mCount++;
		}

	}
}
