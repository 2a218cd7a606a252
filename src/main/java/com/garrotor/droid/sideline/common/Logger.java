/*
 * Static wrappers that write debug and warning messages, optionally with a throwable's stack
 * trace, under one fixed log tag.
 */
package com.garrotor.droid.sideline.common;

import android.util.Log;

/**
 * The app's debug log.
 */
public class Logger {

    private static final String TAG = "Sideline";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
