package com.welnevel.videodownloader.util;

import android.util.Log;

/**
 * Where the other versions' code reports what went wrong; it writes to the log.
 */
public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable error) {
        Log.e("ErrorReporter", error.getMessage(), error);
    }

    public void log(String message) {
        Log.i("ErrorReporter", message);
    }
}
