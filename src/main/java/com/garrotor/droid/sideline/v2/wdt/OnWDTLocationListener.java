package com.garrotor.droid.sideline.v2.wdt;

public interface OnWDTLocationListener {

    void onWDTAddLocationClicked();

    /**
     * locationID identifies the clicked location. onWDTLocationChanged carries no detail of what
     * changed.
     */
    void onWDTLocationClicked(int locationID);

    void onWDTLocationChanged();
}
