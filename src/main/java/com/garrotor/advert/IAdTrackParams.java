package com.garrotor.advert;

import java.util.Map;

/**
 * Receives the tracking parameters (request id "r", ad network "adnet") from the ad server's
 * headers.
 */
public interface IAdTrackParams {
    void setAdTrackParams(Map<String, String> params);

    Map<String, String> getAdTrackParams();
}
