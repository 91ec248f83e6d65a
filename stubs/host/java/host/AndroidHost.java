/*
 * Stand-in for the Android device that starts the game: Robolectric is the host. It resolves the
 * manifest's launcher entry, creates that activity the way Android does, plays the GL thread's
 * part for one frame (the engine stand-in draws nothing) and prints what came of it: the view
 * tree with each view's place in the window, files/app_version.dat and every line the engine
 * stand-in logged.
 * Run by the README's start command: mvn -q test-compile exec:exec@start
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

	public static void main(String[] args) {
		run(AndroidHost.class);
	}

	/** Runs a Robolectric-hosted class's @Test methods as a program, printing any failure. */
	public static void run(Class<?> program) {
		Result result = new JUnitCore().run(Request.aClass(program));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Creates and resumes the activity of the manifest's launcher entry. Like every installed
	 * package on a device, the game's package is given a signing certificate first.
	 */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature("3082stand-in".getBytes("UTF-8")) };
		Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("launcher entry created and resumed: " + activity.getComponentName().flattenToShortString());
		printTree(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) activity;
		View root = activity.getWindow().getDecorView();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
		renderer.onDrawFrame(null);

		System.out.println("files/app_version.dat: "
				+ new String(Files.readAllBytes(activity.getFileStreamPath("app_version.dat").toPath()), "UTF-8"));
		System.out.println("engine stand-in log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("norveNorAndroid")) {
			System.out.println("  " + item.msg);
		}
	}

	private static void printTree(View view, String indent) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		System.out.println(indent + view.getClass().getName() + " id=" + view.getId() + " at " + at[0] + "," + at[1]
				+ " size " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
