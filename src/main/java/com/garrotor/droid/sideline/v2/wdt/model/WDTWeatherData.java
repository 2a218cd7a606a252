package com.garrotor.droid.sideline.v2.wdt.model;

import java.util.List;

/**
 * One WDT forecast: the place it is for, the current conditions, the daily and hourly forecasts
 * and the units they are given in (empty units: the feed had no data for the location).
 */
public class WDTWeatherData {

    private final String units;
    private final WDTWeatherLocation location;
    private final WDTWeatherDataCurrent wdtCurrentForecast;
    private final List<WDTWeatherDataDaily> dailyForecast;
    private final List<WDTWeatherDataHourly> hourlyForecast;

    public WDTWeatherData(String units, WDTWeatherLocation location, WDTWeatherDataCurrent current,
                          List<WDTWeatherDataDaily> daily, List<WDTWeatherDataHourly> hourly) {
        this.units = units;
        this.location = location;
        this.wdtCurrentForecast = current;
        this.dailyForecast = daily;
        this.hourlyForecast = hourly;
    }

    /**
     * Whether a field of the feed is missing: null, a blank text or a number that is not a number.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Double) {
            return ((Double) value).isNaN();
        }
        return value == null;
    }

    public String getUnits() {
        return units;
    }

    public WDTWeatherLocation getLocation() {
        return location;
    }

    public WDTWeatherDataCurrent getWdtCurrentForecast() {
        return wdtCurrentForecast;
    }

    public List<WDTWeatherDataDaily> getDailyForecast() {
        return dailyForecast;
    }

    public List<WDTWeatherDataHourly> getHourlyForecast() {
        return hourlyForecast;
    }
}
