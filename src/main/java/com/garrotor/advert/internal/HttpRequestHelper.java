package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Runs one HTTP request and tells its handler how it ended: 2xx successful, 4xx invalid request,
 * any other status a bad response. A connection broken by a cancel (the thread interrupted) is
 * reported as cancelled; other I/O failures are thrown.
 */
public class HttpRequestHelper {

    public interface HttpRequestHandler {
        void onCanceled(Exception exception);

        void onInvalidRequest(URLConnection connection, Exception exception);

        void onBadResponse(URLConnection connection, Exception exception);

        void onResponseSuccessful(URLConnection connection);
    }

    private final HttpRequestHandler handler;
    private final HttpURLConnection connection;

    public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
        this.handler = handler;
        this.connection = connection;
    }

    public void doRequest() throws IOException {
        int status;
        try {
            Logger.logDebug("Ad request " + connection.getURL());
            status = connection.getResponseCode();
        } catch (IOException e) {
            if (Thread.currentThread().isInterrupted()) {
                handler.onCanceled(e);
                return;
            }
            throw e;
        }
        if (status >= 200 && status < 300) {
            handler.onResponseSuccessful(connection);
        } else if (status >= 400 && status < 500) {
            handler.onInvalidRequest(connection, new Exception("HTTP " + status));
        } else {
            handler.onBadResponse(connection, new Exception("HTTP " + status));
        }
    }
}
