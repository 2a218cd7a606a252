package com.garrotor.droid.sideline.v2.wdt.model;

/**
 * One day of the forecast: the local date ("yyyy-MM-dd"), the high and low temperature in the
 * feed's units, the sky text, its icon code and the chance of precipitation in percent.
 */
public class WDTWeatherDataDaily {

    private final String date;
    private final Double max_temp;
    private final Double min_temp;
    private final String wx;
    private final String icon_code;
    private final Integer pop;

    public WDTWeatherDataDaily(String date, Double maxTemp, Double minTemp, String wx, String iconCode, Integer pop) {
        this.date = date;
        this.max_temp = maxTemp;
        this.min_temp = minTemp;
        this.wx = wx;
        this.icon_code = iconCode;
        this.pop = pop;
    }

    public String getDate() {
        return date;
    }

    public Double getMax_temp() {
        return max_temp;
    }

    public Double getMin_temp() {
        return min_temp;
    }

    public String getWx() {
        return wx;
    }

    public String getIcon_code() {
        return icon_code;
    }

    public Integer getPop() {
        return pop;
    }
}
