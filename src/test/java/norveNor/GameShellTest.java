/*
 * Robolectric tests of the game activity dqActivity and its helper classes. Engine calls are
 * observed through the lines the engine logs under its tag, which Engine.log reads in order, so
 * each test compares that list with the calls it expects. The tests cover touch dispatch per
 * pointer, the back-key exit that waits for the next frame, and focus changes tied to the surface
 * and the lock screen. They also cover file and zip helpers, device facts, UI helpers,
 * activity-result handlers, dialogs, the web view layer, CLine sharing and the FPS view. Most UI
 * helpers act through the main looper, so tests idle it before checking.
 */
package norveNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import host.AndroidHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {

	static dqActivity launch() throws Exception {
		return (dqActivity) AndroidHost.launch();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch event; each pointer is given as id, x, y. */
	static MotionEvent touch(int action, int... idxy) {
		// Every three ints are one pointer. For example, (0, 40, 20, 9, 200, 350) gives two
		// pointers: id 0 at (40, 20) and id 9 at (200, 350). Extra ints past a multiple of three
		// are dropped.
		int n = idxy.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = idxy[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idxy[3 * i + 1];
			coords[i].y = idxy[3 * i + 2];
		}
		// Builds an event with n pointers from the two arrays; the other fields are zero, with x
		// and y precision 1.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEnginePerPointer() throws Exception {
		dqActivity a = launch();
		// Puts pointer index 1 into the action's index bits, so the POINTER_DOWN below concerns
		// the second pointer, id 9, and only that pointer is reported as begun.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 40, 20));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 40, 20, 9, 200, 350));
		// A move reports every pointer in the event.
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 41, 21, 9, 201, 351));
		// With no index bits, the pointer-up concerns index 0, so only id 0 ends here; id 9 ends
		// with the final UP.
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 41, 21, 9, 201, 351));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 9, 201, 351));
		// onTouchEvent is called directly: a cancel reports each pointer, and the event counts as
		// handled.
		assertTrue(a.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 3, 10, 20, 4, 30, 40)));
		assertEquals(Arrays.asList("onTouchesBegan id=0 x=40 y=20", "onTouchesBegan id=9 x=200 y=350",
				"onTouchesMoved id=0 x=41 y=21", "onTouchesMoved id=9 x=201 y=351",
				"onTouchesEnded id=0 x=41 y=21", "onTouchesEnded id=9 x=201 y=351",
				"onTouchesCancelled id=3 x=10 y=20", "onTouchesCancelled id=4 x=30 y=40"), Engine.log());
	}

	@Test
	public void backKeyAsksAndOkEndsTheGameOnTheNextFrame() throws Exception {
		dqActivity a = launch();
		// The surface must exist for frames to reach the engine.
		a.onSurfaceCreated(null, null);
		// The menu key is not handled.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit?", shadowOf(exit).getMessage());
		// Declining closes the dialog, and the next frame draws as usual.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		a.onDrawFrame(null);
		assertFalse(a.isFinishing());

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK does not finish at once. The next frame draws, reports onApplicationEnd and finishes;
		// frames after that no longer reach the engine.
		assertFalse(a.isFinishing());
		a.onDrawFrame(null);
		assertTrue(a.isFinishing());
		a.onDrawFrame(null);
		assertEquals(Arrays.asList("onNdkSurfaceCreated", "onNdkSurfaceDrawFrame", "onNdkSurfaceDrawFrame", "onApplicationEnd"), Engine.log());
	}

	@Test
	public void focusGoesToTheEngineOnceTheSurfaceExistsAndResumeWaitsForUnlock() throws Exception {
		launch(); // gives the package its certificate; the controller below plays pause and resume
		ActivityController<dqActivity> c = Robolectric.buildActivity(dqActivity.class).setup();
		dqActivity a = c.get();
		// Before the surface exists, pause and resume send the engine nothing.
		c.pause().resume();
		assertEquals(Collections.emptyList(), Engine.log());

		a.onSurfaceCreated(null, null);
		c.pause();
		// Frames drawn while paused, or while resumed but still locked, send nothing.
		a.onDrawFrame(null);
		shadowOf((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		// Resuming while the keyguard restricts input holds back the focus gain.
		c.resume();
		a.onDrawFrame(null);
		assertEquals(Arrays.asList("onNdkSurfaceCreated", "onApplicationLostFocus"), Engine.log());

		shadowOf((KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// Unlocking plus the user-present broadcast gives the engine its focus back, after which
		// frames draw again.
		a.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		a.onDrawFrame(null);
		// When unlocked, pause and resume at once report lost and then gained focus.
		c.pause().resume();
		assertEquals(Arrays.asList("onNdkSurfaceCreated", "onApplicationLostFocus", "onApplicationGainedFocus",
				"onNdkSurfaceDrawFrame", "onApplicationLostFocus", "onApplicationGainedFocus"), Engine.log());
	}

	@Test
	public void filesFoldersImagesAndUnzip() throws Exception {
		dqActivity a = launch();
		assertTrue(a.IsExist(a.GetStoragePath()));
		// The storage path ends with a separator so that file names can be appended to it.
		assertTrue(a.GetStoragePath().endsWith("/"));
		String files = a.GetFilesDirectory();
		assertEquals(a.getFilesDir().getPath(), files);
		String out = files + "/data";
		assertFalse(a.IsExist(out));
		assertTrue(a.makeDir(out));
		assertTrue(a.IsExist(out));
		// makeDir answers false once the directory exists.
		assertFalse(a.makeDir(out));

		a.makeimage(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), "shot.png");
		byte[] png = Files.readAllBytes(new File(files, "shot.png").toPath());
		// The file starts with the PNG signature, so the bitmap was written as PNG under the files
		// directory.
		assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
		a.makeimage(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), "sub/shot.png");
		// A name inside a missing subdirectory writes nothing.
		assertFalse(new File(files, "sub/shot.png").exists());

		File zip = new File(files, "d.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		// "../x.txt" and "../data-x.txt" point outside the target. The second resolves to
		// files/data-x.txt, whose path text begins with the target's path ".../data", so the test
		// also covers names that share the target's prefix.
		for (String name : new String[] { "../x.txt", "../data-x.txt", "a.txt", "sub/", "sub/deeper/b.txt" }) {
			z.putNextEntry(new ZipEntry(name));
			z.write(name.getBytes("UTF-8"));
		}
		z.close();
		// Both escaping entries are skipped, while the directory entry and the nested file are
		// extracted.
		a.UnzipDataFile(zip.getPath(), out + "/", null);
		assertEquals("a.txt", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
		assertFalse(new File(files, "x.txt").exists());
		assertFalse(new File(files, "data-x.txt").exists());
		assertEquals("sub/deeper/b.txt", new String(Files.readAllBytes(new File(out, "sub/deeper/b.txt").toPath()), "UTF-8"));
		try {
			// A missing archive throws FileNotFoundException.
			a.UnzipDataFile(files + "/none.zip", out + "/", null);
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void deviceFacts() throws Exception {
		dqActivity a = launch();
		assertEquals("norveNor.app", a.GetPackageName());
		// Robolectric's default locale is English.
		assertEquals("en", a.GetCurrentLanguage());
		assertSame(a.getAssets(), a.GetAssetManager());
		// The memory figures are positive, and the maximum is at least the total.
		assertTrue(a.GetUseMemory() > 0 && a.GetTotalMemory() > 0 && a.GetMaxMemory() >= a.GetTotalMemory());
		String ip = a.GetDeviceIpAddress();
		List<String> machine = new ArrayList<String>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
				machine.add(addr.getHostAddress());
			}
		}
		// The address is either null or an IPv4 address of one of this machine's interfaces, and
		// never loopback.
		assertTrue(ip, ip == null || (machine.contains(ip) && ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127.")));

		assertFalse(dqActivity.CheckSuperUser());
		PackageInfo su = new PackageInfo();
		su.packageName = "com.noshufou.android.su";
		shadowOf(a.getPackageManager()).installPackage(su);
		// The superuser check turns true once this package is installed.
		assertTrue(dqActivity.CheckSuperUser());
	}

	@Test
	public void indicatorVibrationBrowserMailerAndClipboard() throws Exception {
		dqActivity a = launch();
		a.StartIndicator();
		// Starting twice shows only one spinner.
		a.StartIndicator();
		idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(1, shown.size());
		ProgressDialog spinner = (ProgressDialog) shown.get(0);
		assertTrue(spinner.isShowing());
		a.EndIndicator();
		a.EndIndicator();
		a.StartIndicator();
		idle();
		assertFalse(spinner.isShowing());
		// After two ends and a new start, the first spinner is hidden and a second one is shown,
		// so two dialogs were shown in all.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		a.Vibrate(120);
		idle();
		assertEquals(120, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// A null URL starts nothing, which is why the next started activity is the news one and
		// none is left after the mailer.
		a.OpenBrowser(null);
		a.OpenBrowser("https://example.org/news");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/news", view.getDataString());
		a.OpenMailer("mailto:help@example.org", "Subject", "Body");
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.org", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(shadowOf(a).getNextStartedActivity());

		a.SetTextToClipboard("code-123");
		// The clipboard is set through the main looper.
		idle();
		assertEquals("code-123", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void activityResultStopsAtTheFirstHandlerThatTakesIt() throws Exception {
		dqActivity a = launch();
		final List<String> calls = new ArrayList<String>();
		// pass adds its line and returns false, so the next handler runs. take returns true from
		// add and ends the chain, so last is not called.
		IActivityResultHandler pass = (req, res, data) -> calls.add("pass " + req + " " + res) && false;
		IActivityResultHandler take = (req, res, data) -> calls.add("take " + data.getAction());
		IActivityResultHandler last = (req, res, data) -> calls.add("last");
		a.AddActivityResultHandler(pass);
		a.AddActivityResultHandler(take);
		a.AddActivityResultHandler(last);
		a.startActivityForResult(new Intent("pick"), 3);
		shadowOf(a).receiveResult(new Intent("pick"), -1, new Intent("picked"));
		assertEquals(Arrays.asList("pass 3 -1", "take picked"), calls);
		// With take removed, the result goes on to last.
		a.RemoveActivityResultHandler(take);
		calls.clear();
		a.startActivityForResult(new Intent("pick"), 3);
		shadowOf(a).receiveResult(new Intent("pick"), -1, new Intent("picked"));
		assertEquals(Arrays.asList("pass 3 -1", "last"), calls);
	}

	@Test
	public void dialogsReportTheirButtonAndInput() throws Exception {
		dqActivity a = launch();
		CDialog input = new CDialog(a);
		input.SetTitle("Name");
		input.SetMessage("Your name?");
		input.SetDialogType_Input();
		input.SetInputText("Ann");
		// Button 0 is the positive button and button 1 the negative one.
		input.SetButtonTitle(0, "OK");
		input.SetButtonTitle(1, "Cancel");
		input.Show();
		idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(shown).getTitle());
		assertEquals("Your name?", shadowOf(shown).getMessage());
		EditText field = (EditText) shadowOf(shown).getView();
		assertEquals("Ann", field.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
		field.setText("Bob");
		assertFalse(input.IsClosed());
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(input.IsClosed());
		// The dialog keeps the pressed button's index and the text that was in the field when it
		// closed.
		assertEquals(1, input.GetPressButtonIndex());
		assertEquals("Bob", input.GetInputText());

		CDialog number = new CDialog(a);
		number.SetDialogType_InputNumber();
		number.SetButtonTitle(0, "OK");
		// Only indexes 0 and 1 are buttons, so this title is ignored. With no title for 1, no
		// negative button is shown.
		number.SetButtonTitle(2, "ignored");
		number.Show();
		idle();
		shown = ShadowAlertDialog.getLatestAlertDialog();
		field = (EditText) shadowOf(shown).getView();
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertFalse(shown.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		field.setText("42");
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, number.GetPressButtonIndex());
		assertEquals("42", number.GetInputText());

		CDialog message = new CDialog(a);
		message.SetButtonTitle(0, "OK");
		message.Show();
		idle();
		shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(shadowOf(shown).getView());
		// A message dialog with no message set shows "test msg" and has no input view.
		assertEquals("test msg", shadowOf(shown).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(message.IsClosed());
		// Without an input field, the input text is empty.
		assertEquals("", message.GetInputText());
	}

	@Test
	public void webViewOpensAtItsRectAndCloses() throws Exception {
		dqActivity a = launch();
		CWebView web = new CWebView();
		web.Open("https://example.org/a", 10, 20, 300, 200);
		// A second Open while one is open reuses the same WebView: it loads the new URL but keeps
		// the first rect.
		web.Open("https://example.org/b", 0, 0, 1, 1);
		idle();
		// The WebView lives in an AbsoluteLayout added as the second child of the game view group.
		assertEquals(2, a.GetViewGroup().getChildCount());
		AbsoluteLayout layer = (AbsoluteLayout) a.GetViewGroup().getChildAt(1);
		assertEquals(1, layer.getChildCount());
		WebView view = (WebView) layer.getChildAt(0);
		AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(at.x, at.y, at.width, at.height));
		assertEquals("https://example.org/b", shadowOf(view).getLastLoadedUrl());
		web.Close();
		// A second Close changes nothing; closing removes both the WebView and its layer.
		web.Close();
		idle();
		assertEquals(1, a.GetViewGroup().getChildCount());
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void lineIsFoundAndSendsText() throws Exception {
		dqActivity a = launch();
		assertFalse(CLine.IsInstalled());
		shadowOf(a.getApplication()).checkActivities(true);
		assertFalse(CLine.SendText("hello"));
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(a.getPackageManager()).installPackage(line);
		// IsInstalled checks for this package.
		assertTrue(CLine.IsInstalled());
		Intent send = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("line://msg/text/hello"));
		android.content.pm.ResolveInfo handler = new android.content.pm.ResolveInfo();
		handler.activityInfo = new android.content.pm.ActivityInfo();
		handler.activityInfo.packageName = "jp.naver.line.android";
		handler.activityInfo.name = "jp.naver.line.android.Main";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, handler);
		assertTrue(CLine.SendText("hello"));
		assertEquals("line://msg/text/hello", shadowOf(a).getNextStartedActivity().getDataString());
	}

	/** The view reads System.currentTimeMillis: instrumenting it puts it on the looper's clock. */
	@Test
	@Config(instrumentedPackages = "norveNor")
	public void fpsViewShowsHighestAndLowestOfTheLastFourRates() throws Exception {
		FpsTextView fps = new FpsTextView(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(fps);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The first draw after one interval starts the counting.
		ShadowSystemClock.advanceBy(Duration.ofMillis(FpsTextView.INTERVAL));
		fps.onDraw(canvas);
		// The four intervals see these frame counts. Rates are proportional to the counts, so the
		// highest is the 30-frame interval and the lowest the 10-frame one, shown as 60.0 and 20.0
		// on two lines.
		for (int frames : new int[] { 30, 10, 20, 15 }) {
			for (int i = 0; i < frames; i++) {
				fps.onDraw(canvas);
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(FpsTextView.INTERVAL));
			fps.onDraw(canvas);
		}
		// Runs any work the view queued on the main looper before its text is read.
		idle();
		assertEquals("60.0\n20.0", fps.getText().toString());
	}
}
