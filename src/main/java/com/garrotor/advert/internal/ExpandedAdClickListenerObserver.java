package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Keeps the expanded ad screen's click listener the same as its AdView's.
 */
public class ExpandedAdClickListenerObserver implements AdViewAdClickListenerObserver {
    private AdClickedListener listener;

    public ExpandedAdClickListenerObserver(AdClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(AdClickedListener listener) {
        this.listener = listener;
    }

    AdClickedListener getListener() {
        return listener;
    }
}
