/*
 * Immutable holder for the current conditions. Every field is set once by the constructor and
 * returned unchanged by its getter, with no unit conversion here. Numbers are boxed so that a
 * missing value can be null. Callers should test them with WDTWeatherData.isEmpty before handing
 * them to WDTUnitConvertBuilder, whose arithmetic unboxes the Double and would throw on null.
 */
package com.garrotor.droid.sideline.v2.wdt.model;

/**
 * Current conditions, in the units of the feed ("us": °F, mph, inHg). Sunrise and sunset are the
 * place's local time as "HH:mm". A missing number is null.
 */
public class WDTWeatherDataCurrent {

    private final String icon_code;
    private final String wx;
    private final String sunrise;
    private final String sunset;
    private final String wnd_dir;
    private final Double temp;
    private final Double apparent_temp;
    private final Double dewp;
    private final Double wnd_spd;
    private final Double sfc_press;
    private final Integer rh;

    /**
     * Five Strings and then five Doubles sit in a row, so swapping two neighbouring arguments
     * still compiles and silently mislabels a value.
     */
    public WDTWeatherDataCurrent(String iconCode, String wx, String sunrise, String sunset, String wndDir, Double temp,
                                 Double apparentTemp, Double dewp, Double wndSpd, Double sfcPress, Integer rh) {
        this.icon_code = iconCode;
        this.wx = wx;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.wnd_dir = wndDir;
        this.temp = temp;
        this.apparent_temp = apparentTemp;
        this.dewp = dewp;
        this.wnd_spd = wndSpd;
        this.sfc_press = sfcPress;
        this.rh = rh;
    }

    public String getIcon_code() {
        return icon_code;
    }

    public String getWx() {
        return wx;
    }

    /**
     * The value is returned as given by the feed, with no parsing of "HH:mm".
     */
    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public String getWnd_dir() {
        return wnd_dir;
    }

    public Double getTemp() {
        return temp;
    }

    public Double getApparent_temp() {
        return apparent_temp;
    }

    public Double getDewp() {
        return dewp;
    }

    public Double getWnd_spd() {
        return wnd_spd;
    }

    public Double getSfc_press() {
        return sfc_press;
    }

    public Integer getRh() {
        return rh;
    }
}
