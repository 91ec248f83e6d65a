package com.quanemex.sdk.log;

import android.util.Log;

/**
 * A switch in front of android.util.Log. Logging is off until enableLogging(true).
 */
public class QuanemexLog {
    private static boolean enabled = false;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
