/*
 * A checked exception that carries its message together with the last weather data and a
 * timestamp, so a caller that catches it still has the earlier data.
 */
package com.garrotor.droid.sideline.v2.wdt;

import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;

public class WDTException extends Exception {

    private WDTWeatherData lastWeatherData;
    /**
     * The only constructor always overwrites the default of zero.
     */
    private long timestamp = 0L;

    public WDTException(String err, WDTWeatherData weatherData, long timestamp){
        super(err);

        this.lastWeatherData = weatherData;

        this.timestamp = timestamp;
    }

    public WDTWeatherData getLastWeatherData(){
        return lastWeatherData;
    }

    public long getTimestamp(){
        return timestamp;
    }
}
