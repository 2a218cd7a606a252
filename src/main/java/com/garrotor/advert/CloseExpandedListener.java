package com.garrotor.advert;

/**
 * Closes an ad that the user expanded or resized.
 */
public interface CloseExpandedListener {
    void closeExpandedAd();
}
