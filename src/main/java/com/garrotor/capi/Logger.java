package com.garrotor.capi;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content API client's log (tag "capi").
 */
public class Logger {

    private static final String TAG = "capi";

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * With debug logging on, logs the whole stream under the label and returns a copy of it;
     * otherwise returns the stream unread.
     */
    public static InputStream debugDump(String label, InputStream stream) throws IOException {
        if (!isDebugEnabled() || stream == null) {
            return stream;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = stream.read(buf); n >= 0; n = stream.read(buf)) {
            out.write(buf, 0, n);
        }
        stream.close();
        logDebug(label + ": " + out.toString("UTF-8"));
        return new ByteArrayInputStream(out.toByteArray());
    }
}
