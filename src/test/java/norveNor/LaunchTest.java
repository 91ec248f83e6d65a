/*
 * Launches the manifest's launcher entry under Robolectric and checks what the game sets up at
 * start. It expects a dqActivity whose base layout holds a GL surface, a version file in app
 * storage, and the engine's first log line once the surface exists.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import host.AndroidHost;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherEntryStartsTheGameWithItsEngine() throws Exception {
		Activity activity = AndroidHost.launch();

		assertTrue(activity instanceof dqActivity);
		RelativeLayout base = ((dqActivity) activity).GetViewGroup();
		assertEquals(1, base.getId());
		assertTrue(base.getChildAt(0) instanceof GLSurfaceView);
		int[] at = new int[2];
		base.getChildAt(0).getLocationInWindow(at);
		// Position and height are joined into one string, so a failure shows both values at once.
		assertEquals("[0, 0] 470", Arrays.toString(at) + " " + base.getChildAt(0).getHeight());
		assertEquals("1.0.0", new String(Files.readAllBytes(activity.getFileStreamPath("app_version.dat").toPath()), "UTF-8"));

		((dqActivity) activity).onSurfaceCreated(null, null);
		assertEquals("onNdkSurfaceCreated", ShadowLog.getLogsForTag("norveNorAndroid").get(0).msg);
	}
}
