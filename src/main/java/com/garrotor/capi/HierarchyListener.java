package com.garrotor.capi;

/**
 * Receives the content hierarchy (the root display block), on the main thread.
 */
public interface HierarchyListener {

    void onHierarchyRecieved(DisplayBlock root);

    void onHierarchyFailed(VerveError error);
}
