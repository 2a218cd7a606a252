package com.garrotor.droid.sideline.v2.wdt;

public interface OnWDTLocationListener {

    void onWDTAddLocationClicked();

    /**
     * position is the clicked location's adapter position. onWDTLocationChanged carries no detail
     * of what changed.
     */
    void onWDTLocationClicked(int position);

    void onWDTLocationChanged();
}
