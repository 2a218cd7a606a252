package com.garrotor.advert;

/**
 * Size of a full-screen (interstitial or splash) ad.
 */
public enum FullscreenAdSize {
    PHONE("320x480"), TABLET("768x1024");

    private final String requestValue;

    FullscreenAdSize(String requestValue) {
        this.requestValue = requestValue;
    }

    public String getAdRequestValue() {
        return requestValue;
    }
}
