package com.garrotor.capi;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A content API call: {@link #call()} runs off the main thread (see {@link Verve#execute}), and
 * its result or failure arrives on the main thread through {@link #finishedSuccessfully} or
 * {@link #failed}.
 */
public abstract class AbstractVerveTask<T> implements Callable<T> {

    protected Verve api;

    public abstract void finishedSuccessfully(T result);

    public abstract void failed(Exception e);

    public Verve getApi() {
        return api;
    }

    protected ContentModel getContentModel() {
        return api.getContentModel();
    }

    protected RequestDispatcher getRequestDisptacher() {
        return api.getRequestDispatcher();
    }

    protected InputStream getStream(HttpResponse response) throws IOException {
        return response.getEntity().getContent();
    }

    /** Passes the status the server sent with its answer on to the API object. */
    protected void reportApiStatus(String status) {
        api.setApiStatus(status);
    }
}
