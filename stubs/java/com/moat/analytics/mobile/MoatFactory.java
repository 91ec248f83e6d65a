/* Stand-in for the Moat analytics SDK (not served by any registry): a plain stand-in. The factory
 * keeps the application it was created for and makes native video trackers. */
package com.moat.analytics.mobile;

import android.app.Application;
import android.content.Context;

public class MoatFactory {

	private final Application application;

	private MoatFactory(Application application) {
		this.application = application;
	}

	public static MoatFactory create(Application application) {
		return new MoatFactory(application);
	}

	public NativeVideoTracker createNativeVideoTracker(String partnerCode, Context context) {
		return new NativeVideoTracker(partnerCode, context);
	}

	public Application getApplication() {
		return application;
	}
}
