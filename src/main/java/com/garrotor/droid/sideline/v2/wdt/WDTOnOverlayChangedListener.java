package com.garrotor.droid.sideline.v2.wdt;

/**
 * Told when the radar's overlay group changes.
 */
public interface WDTOnOverlayChangedListener {
    void onOverlayChanged(String overlayGroup);
}
