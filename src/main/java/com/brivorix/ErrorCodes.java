/*
 * Numbered error codes, with static helpers that log a code and message at debug level under a
 * caller-supplied tag, prefixed "FATAL ERROR:". The second overload also logs the exception's
 * stack trace.
 */
package com.brivorix;

import android.util.Log;

public class ErrorCodes {
    public static final int NO_ERROR = 0;
    public static final int ERROR_UNABLE_TO_WRITE_TO_FILE = 1;
    public static final int ERROR_UNABLE_TO_READ_TO_FILE = 2;
    public static final int ERROR_JSON_PARSING_FAILED = 3;
    public static final int ERROR_CREATE_JSON_OBJECT_FAILED = 4;
    public static final int ERROR_GENERIC_EXCEPTION = 5;
    public static final String TAG = "ErrorCodes";

    public ErrorCodes() {
    }

    public static void reportError(int code, String tag, String message) {
        Log.d(tag, "FATAL ERROR:" + code + " " + message);
    }

    public static void reportError(int code, String tag, String message, Exception e) {
        Log.d(tag, "FATAL ERROR:" + code + " " + message, e);
    }
}
