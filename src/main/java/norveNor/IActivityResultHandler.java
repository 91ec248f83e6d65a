package norveNor;

import android.content.Intent;

/**
 * Registered with dqActivity.AddActivityResultHandler. onActivityResult calls the handlers in
 * order and stops at the first one that returns true.
 */
public interface IActivityResultHandler {
	public boolean handleActivityResult(int reqcode, int result, Intent data);
}
