package com.garrotor.capi;

/**
 * Receives the result of a content lookup, on the main thread. A lookup that finds nothing
 * finishes with an empty response.
 */
public interface ContentLookupListener {

    void onContentLookupFinished(ContentLookupResponse response);

    void onContentLookupFailed(VerveError error);
}
