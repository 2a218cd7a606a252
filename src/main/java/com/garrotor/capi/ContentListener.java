package com.garrotor.capi;

/**
 * Receives the result of a content request, on the main thread.
 */
public interface ContentListener {

    void onContentRecieved(ContentResponse response);

    void onContentFailed(VerveError error);
}
