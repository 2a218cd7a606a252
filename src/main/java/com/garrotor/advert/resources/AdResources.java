/*
 * Reads a raw resource whole into a UTF-8 string.
 */
package com.garrotor.advert.resources;

import android.content.Context;

import com.garrotor.advert.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text resources of the ad SDK (res/raw).
 */
public final class AdResources {
    private AdResources() {
    }

    /**
     * The raw resource as UTF-8 text, or "" when it cannot be read.
     */
    public static String loadTestTemplate(Context context, int rawId) {
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read gives -1 at the end of the stream, which ends the loop, and each pass
                // copies only the n bytes it actually read.
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                // The stream is closed in finally, so it is closed even when a read throws.
                in.close();
            }
        } catch (IOException e) {
            Logger.logDebug("Cannot read raw resource " + rawId, e);
            // Any IOException, from opening, reading or closing, is logged and yields an empty
            // string instead of propagating.
            return "";
        }
    }
}
