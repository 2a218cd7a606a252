package com.garrotor.advert;

/**
 * Options an app can give an ad placement: its URL scheme (passed to the creative) and a custom
 * query added to the ad request.
 */
public interface CustomOptions {
    void setScheme(String scheme);

    void setCustomQuery(String query);
}
