package com.garrotor.advert;

import java.util.HashMap;
import java.util.Map;

/**
 * Why an ad request failed, with the exception behind it (may be null) and the tracking
 * parameters the server sent.
 */
public class AdError implements IAdTrackParams {

    public enum Error {
        CANCELED, NETWORK_ERROR, BAD_RESPONSE, INVALID_REQUEST
    }

    private final Error error;
    private final Exception cause;
    private Map<String, String> adTrackParams = new HashMap<String, String>();

    public AdError(Error error, Exception cause) {
        this.error = error;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public Map<String, String> getAdTrackParams() {
        return adTrackParams;
    }

    @Override
    public void setAdTrackParams(Map<String, String> params) {
        adTrackParams = params;
    }

    @Override
    public String toString() {
        return "AdError " + error + (cause != null ? ": " + cause : "") + (adTrackParams.isEmpty() ? "" : " " + adTrackParams);
    }
}
