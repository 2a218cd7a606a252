/*
 * Runs one tracking GET off the main thread. doInBackground takes the first AdRequest passed to
 * execute, fills its uid from the preferences, builds the connection with createRequest, and
 * returns the HTTP status, or -1 on an IOException. Connection params default to a new
 * ConnectionParams and can be replaced before execute.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.ConnectionHelper.ConnectionParams;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Sends one tracking beacon: a GET on the tracking URL with the request's parameters. The answer
 * is read and dropped.
 */
class TrackingRequestTask extends AsyncTask<AdRequest, Void, Integer> {
    private final String url;
    private final String requestId;
    private final Context context;
    private final SharedPreferences preferences;
    private ConnectionParams connectionParams = new ConnectionParams();

    TrackingRequestTask(String url, String requestId, Context context, SharedPreferences preferences) {
        this.url = url;
        this.requestId = requestId;
        this.context = context;
        this.preferences = preferences;
    }

    public void setConnectionParams(ConnectionParams connectionParams) {
        this.connectionParams = connectionParams;
    }

    @Override
    protected Integer doInBackground(AdRequest... requests) {
        // Only the first request is used, so execute must be given at least one.
        AdRequest request = requests[0];
        new DeviceIdUtils().setRequestUIDFromPreferences(request, preferences);
        HttpURLConnection connection = null;
        try {
            connection = request.createRequest(url, requestId, connectionParams, context);
            int code = connection.getResponseCode();
            // HttpURLConnection's getInputStream throws for status 400 and above, so the body is
            // read only for lower codes.
            if (code < 400) {
                InputStream in = connection.getInputStream();
                // The body is read to its end before closing, so the full response is consumed.
                while (in.read() >= 0) {
                    // drain
                }
                in.close();
            }
            Logger.logDebug("Tracking beacon " + connection.getURL() + ": " + code);
            return code;
        } catch (IOException e) {
            Logger.logDebug("Tracking beacon failed", e);
            return -1;
        } finally {
            // The connection exists only if createRequest returned; it is disconnected after both
            // success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
