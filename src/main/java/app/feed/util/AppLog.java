/*
 * Writes errors and debug messages to Android's log under one fixed tag.
 */
package app.feed.util;

import android.util.Log;

/**
 * The app's log.
 */
public final class AppLog {
    private static final String TAG = "Shopping";

    private AppLog() {
    }

    public static void logError(Throwable ex) {
        // String.valueOf turns a null message into "null".
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
