package com.garrotor.advert;

/**
 * Told when an ad click opens another application (browser, dialer, messages...).
 */
public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
