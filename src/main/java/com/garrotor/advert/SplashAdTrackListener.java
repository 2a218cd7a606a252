package com.garrotor.advert;

/**
 * A splash ad listener that is also told why a request failed: the error, or the empty response.
 */
public interface SplashAdTrackListener extends SplashAdListener {

    void onAdFailed(AdError error);

    void onAdFailed(AdResponse response);
}
