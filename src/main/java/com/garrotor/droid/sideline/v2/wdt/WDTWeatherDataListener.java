package com.garrotor.droid.sideline.v2.wdt;

import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;

/**
 * WDTWeatherDownloader posts these callbacks through its Handler. onFailed can receive null when
 * no forecast was produced.
 */
public interface WDTWeatherDataListener {

    /**
     * Called when a forecast has been downloaded
     * @param data WDTWeatherData containing the forecast
     */
    public void onSuccess(WDTWeatherData data);

    /**
     * Called when something goes wrong while downloading the forecast. Exactly one of the two
     * methods onSuccess or onFailed is called for every download.
     * @param ex WDTException indicating what went wrong downloading the forecast
     */
    public void onFailed(WDTException ex);
}
