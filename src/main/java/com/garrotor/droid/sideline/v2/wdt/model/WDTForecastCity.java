package com.garrotor.droid.sideline.v2.wdt.model;

/**
 * A place found by the location search: its name, its state abbreviation (US) or country code,
 * and its coordinates.
 */
public class WDTForecastCity {

    private String cityName;
    private String stateAbbr;
    private double latitude;
    private double longitude;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getStateAbbr() {
        return stateAbbr;
    }

    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatLng(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }
}
