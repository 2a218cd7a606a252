package com.garrotor.capi;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * A POST to the content server, with its own connection timeout.
 */
public class VerveHttpPost extends BasicHttpEntityEnclosingRequest {

    private int timeout;

    public VerveHttpPost(String url) {
        super("POST", url);
    }

    /** In milliseconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
