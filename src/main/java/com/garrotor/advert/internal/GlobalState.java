package com.garrotor.advert.internal;

/**
 * Process-wide ad state: whether an ad is expanded, which blocks every AdView from loading.
 */
public final class GlobalState {
    private static boolean adExpanded;

    private GlobalState() {
    }

    public static synchronized boolean getAdExpanded() {
        return adExpanded;
    }

    static synchronized void setAdExpanded(boolean expanded) {
        adExpanded = expanded;
    }
}
