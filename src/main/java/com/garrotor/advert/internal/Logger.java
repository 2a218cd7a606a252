/*
 * Thin wrappers over android.util.Log that always log under the "VerveAdSDK" tag, with an optional
 * suffix.
 */
package com.garrotor.advert.internal;

import android.util.Log;

/**
 * The ad SDK's log, under the tag "VerveAdSDK" unless one is given.
 */
public final class Logger {
    private static final String TAG = "VerveAdSDK";

    private Logger() {
    }

    public static void logDebug(String msg) {
        // String.valueOf passes a null message on as the text "null", not as null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        // For example, tag "mraid" logs under "VerveAdSDK-mraid".
        Log.d(TAG + "-" + tag, String.valueOf(msg));
    }

    public static void logDebug(String msg, Throwable t) {
        Log.d(TAG, String.valueOf(msg), t);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
