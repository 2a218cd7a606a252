package com.garrotor.advert;

/**
 * Outcome of an ad request, and the end of the ad page's load.
 */
public interface AdListener {
    void onAdLoaded(AdResponse response);

    void onAdError(AdError error);

    void onNoAdReturned(AdResponse response);

    void onAdPageFinished();
}
