package com.garrotor.droid.sideline.v2.wdt.model;

/**
 * One hour of the forecast: the local time ("yyyy-MM-dd HH:mm"), the temperature in the feed's
 * units, the sky text, its icon code and the chance of precipitation in percent.
 */
public class WDTWeatherDataHourly {

    private final String time;
    private final Double temp;
    private final String wx;
    private final String icon_code;
    private final Integer pop;

    public WDTWeatherDataHourly(String time, Double temp, String wx, String iconCode, Integer pop) {
        this.time = time;
        this.temp = temp;
        this.wx = wx;
        this.icon_code = iconCode;
        this.pop = pop;
    }

    public String getTime() {
        return time;
    }

    /**
     * The local date of this hour, "yyyy-MM-dd", as the daily forecast gives it.
     */
    public String getDate() {
        return time != null && time.length() >= 10 ? time.substring(0, 10) : "";
    }

    public Double getTemp() {
        return temp;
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
