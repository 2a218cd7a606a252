package com.garrotor.droid.sideline.v2.wdt.model;

/**
 * The place a forecast is for, as the feed names it (country e.g. "US", region e.g. "TX"), with
 * its coordinates and its offset from UTC in hours.
 */
public class WDTWeatherLocation {

    private final String city;
    private final String region;
    private final String country;
    private final double lat;
    private final double lon;
    private final Double utc_offset;

    public WDTWeatherLocation(String city, String region, String country, double lat, double lon, Double utcOffset) {
        this.city = city;
        this.region = region;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
        this.utc_offset = utcOffset;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Double getUtc_offset() {
        return utc_offset;
    }
}
