/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest, play-services-ads): a
 * request and its error codes. Ads come from the server named by the system property
 * "com.google.android.gms.ads.server" (the stand-in ad server on 127.0.0.1).
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final String SERVER_PROPERTY = "com.google.android.gms.ads.server";

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    interface Callback {
        void onLoaded(String html);

        void onFailed(int errorCode);
    }

    /** Fetches the creative of an ad unit off the main thread and answers on it. */
    void fetch(final String format, final String adUnitId, final AdSize size, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = null;
                int error = ERROR_CODE_NETWORK_ERROR;
                try {
                    String server = System.getProperty(SERVER_PROPERTY);
                    if (server == null || adUnitId == null) {
                        throw new IllegalStateException("no ad server or ad unit");
                    }
                    String query = "?format=" + format + "&unit=" + URLEncoder.encode(adUnitId, "UTF-8")
                            + (size == null ? "" : "&size=" + size.getWidth() + "x" + size.getHeight());
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "/gms/ad" + query).openConnection();
                    try {
                        int status = connection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_OK) {
                            InputStream in = connection.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                                out.write(buf, 0, n);
                            }
                            in.close();
                            html = out.toString("UTF-8");
                        } else {
                            error = status == HttpURLConnection.HTTP_NO_CONTENT ? ERROR_CODE_NO_FILL : ERROR_CODE_INTERNAL_ERROR;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    error = ERROR_CODE_NETWORK_ERROR;
                }
                final String result = html;
                final int errorCode = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onLoaded(result);
                        } else {
                            callback.onFailed(errorCode);
                        }
                    }
                });
            }
        }).start();
    }
}
