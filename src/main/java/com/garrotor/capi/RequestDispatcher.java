/*
 * Performs GET and POST requests with HttpURLConnection and wraps each answer in an Apache
 * HttpResponse. The response's entity holds the whole body already read into memory, so callers
 * can still read status and body after the connection is closed. doGet and doPost both open a
 * connection that uses one timeout for connecting and reading, then pass it to execute. execute
 * reads the status, the message and the body, and disconnects whether or not reading succeeds.
 */
package com.garrotor.capi;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the content API's requests over HttpURLConnection and hands back the whole answer.
 */
public class RequestDispatcher {

    /**
     * The timeout is in milliseconds and applies separately to connecting and to each read.
     */
    public HttpResponse doGet(String url, int timeout) throws IOException {
        Logger.logDebug("GET " + url);
        HttpURLConnection connection = open(url, timeout);
        return execute(connection);
    }

    public HttpResponse doPost(VerveHttpPost post) throws IOException {
        String url = post.getRequestLine().getUri();
        Logger.logDebug("POST " + url);
        // The method and headers must be set before getOutputStream, which starts the connection;
        // setting them afterwards is not allowed.
        HttpURLConnection connection = open(url, post.getTimeout());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (Header header : post.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        OutputStream out = connection.getOutputStream();
        try {
            post.getEntity().writeTo(out);
        } finally {
            out.close();
        }
        return execute(connection);
    }

    private HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    private HttpResponse execute(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage());
            // For a status of 400 or more, getInputStream throws, so the error body comes from
            // getErrorStream, which can return null; an absent stream leaves an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            response.setEntity(new ByteArrayEntity(body.toByteArray()));
            return response;
        } finally {
            // Runs even when reading the status or body throws, so the connection is released in
            // every case.
            connection.disconnect();
        }
    }
}
