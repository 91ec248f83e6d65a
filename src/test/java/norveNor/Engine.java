package norveNor;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** What the engine stand-in was told, in order. */
final class Engine {
	static List<String> log() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("norveNorAndroid")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Runs the main looper (and waits for background work) until the engine got a line starting with prefix. */
	static String await(String prefix) throws InterruptedException {
		for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			for (String line : log()) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
		}
		fail("engine never got " + prefix + ": " + log());
		return null;
	}
}
