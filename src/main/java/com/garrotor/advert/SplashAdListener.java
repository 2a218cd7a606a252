package com.garrotor.advert;

/**
 * Told whether a splash ad was shown: ready once its page has finished loading, failed when the
 * request failed, returned no ad or timed out.
 */
public interface SplashAdListener {

    void onAdReady();

    void onAdFailed();
}
