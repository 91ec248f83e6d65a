/*
 * Robolectric test, in native graphics mode, of CAnimatedGif on the game activity. A two-frame GIF
 * is written to the files directory, then loaded, placed, given a repeat count, shown and
 * animated. SetWindowInfo scales the layout by 2, so the 320x480 window becomes a 640x960 base
 * layout and the 2x2 GIF a 4x4 view.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.RelativeLayout;

import host.AndroidHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The framework decodes GIFs only in Robolectric's native graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifTest {
	/** A 2x2 GIF of two frames, looping. */
	static final String GIF = "R0lGODlhAgACAIAAAP8AAAAA/yH/C05FVFNDQVBFMi4wAwEAAAAh+QQACgAAACwAAAAAAgACAAACA0QCBQAh+QQACgAAACwAAAAAAgACAAACAwwQBQA7";

	static void idle() {
		// Loading and placing take effect on the main looper, so the test idles it before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gifIsLoadedPlacedAnimatedShownAndHidden() throws Exception {
		dqActivity a = (dqActivity) AndroidHost.launch();
		File gif = new File(a.GetFilesDirectory(), "title.gif");
		Files.write(gif.toPath(), Base64.decode(GIF, Base64.DEFAULT));
		CAnimatedGif.SetWindowInfo(10, 20, 320, 480, 2f);
		CAnimatedGif title = new CAnimatedGif();
		CAnimatedGif missing = new CAnimatedGif();
		assertFalse(missing.IsAnimating());
		// No file has this name, so this load never completes.
		missing.Load(gif.getPath() + ".none");
		title.Load(gif.getPath());
		idle();
		assertFalse(missing.IsLoadCompleted());
		assertTrue(title.IsLoadCompleted());

		// The GIF's base layout is the game view group's second child, and the GIF view is that
		// layout's second child.
		RelativeLayout base = (RelativeLayout) a.GetViewGroup().getChildAt(1);
		RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) base.getLayoutParams();
		assertEquals(640, area.width);
		assertEquals(960, area.height);
		assertEquals(20, area.leftMargin);
		GifView view = (GifView) base.getChildAt(1);
		title.SetPosition(5, 6);
		idle();
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(4, at.width);
		assertEquals(4, at.height);
		assertEquals(10, at.leftMargin);
		// Position 5 scaled by 2 gives the left margin of 10. GetRect stays unscaled: the position
		// plus the 2x2 size.
		assertEquals(52, at.topMargin);
		assertEquals(new Rect(5, 6, 7, 8), title.GetRect());

		title.SetRepeatCount(3);
		// The repeat count goes through to the AnimatedImageDrawable.
		assertEquals(3, ((AnimatedImageDrawable) view.getDrawable()).getRepeatCount());
		// A loaded GIF stays hidden until Show.
		assertFalse(title.IsVisible());
		title.Show();
		title.Start();
		assertTrue(title.IsVisible());
		assertTrue(title.IsAnimating());
		title.Stop();
		title.Hide();
		assertFalse(title.IsAnimating());
		assertFalse(title.IsVisible());
	}
}
