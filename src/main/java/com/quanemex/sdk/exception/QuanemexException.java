package com.quanemex.sdk.exception;

import com.quanemex.sdk.log.QuanemexLog;

/**
 * Checked exception of the Quanemex SDK; logs its message when printed.
 *
 */
public class QuanemexException extends Exception {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "QuanemexException";

    public QuanemexException(String message) {
        super(message);
    }

    /**
     * Logs at error level on every call. A null message makes getMessage().toString() throw.
     */
    @Override
    public final String toString() {
        QuanemexLog.e(TAG, getMessage().toString());
        return "{QuanemexException: message: " + getMessage().toString() + "}";
    }

}
