package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Is given the AdView's click listener whenever the app changes it.
 */
public interface AdViewAdClickListenerObserver {
    void update(AdClickedListener listener);
}
