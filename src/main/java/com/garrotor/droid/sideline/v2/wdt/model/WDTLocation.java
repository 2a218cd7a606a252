package com.garrotor.droid.sideline.v2.wdt.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment.ViewType;
import com.google.android.gms.maps.model.LatLng;

/**
 * A row of the location manager: a saved place (LOCATION), the device's own position
 * (LOCATION_GPS, whose coordinates are the last fix) or the "add location" row. Equal when of the
 * same type and, for saved places, of the same name, country and coordinates.
 */
public class WDTLocation {

    private final ViewType viewType;
    private String locationName = "";
    private String country = "";
    private Double latitude;
    private Double longitude;

    public WDTLocation(Context context, ViewType viewType) {
        this.viewType = viewType;
    }

    public WDTLocation(WDTForecastCity city) {
        this.viewType = ViewType.LOCATION;
        this.locationName = city.getCityName();
        this.country = city.getStateAbbr();
        this.latitude = city.getLatitude();
        this.longitude = city.getLongitude();
    }

    public ViewType getViewType() {
        return viewType;
    }

    /**
     * The place's coordinates; for the GPS row the device's last fix (remembered as the last
     * location), else the last location remembered. Null when none is known.
     */
    public LatLng getLocationCoordinates() {
        if (viewType == ViewType.LOCATION_GPS) {
            Location fix = lastFix(VerveApplication.getInstance());
            if (fix != null) {
                SettingsManager.getInstance().setLastLocation(fix);
            } else {
                fix = SettingsManager.getInstance().getLastLocation();
            }
            return fix != null ? new LatLng(fix.getLatitude(), fix.getLongitude()) : null;
        }
        return latitude != null && longitude != null ? new LatLng(latitude, longitude) : null;
    }

    private static Location lastFix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        return best;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The GPS row's text: the place last found there, or "Current location".
     */
    public String getDisplayName() {
        if (viewType == ViewType.LOCATION_GPS && TextUtils.isEmpty(locationName)) {
            return VerveApplication.getInstance().getString(R.string.wdt_current_location);
        }
        return locationName;
    }

    /**
     * Whether the location can be saved and fetched: it has a name and coordinates.
     */
    public boolean selfCheckOK() {
        return !TextUtils.isEmpty(locationName) && getLocationCoordinates() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WDTLocation)) {
            return false;
        }
        WDTLocation other = (WDTLocation) o;
        if (viewType != ViewType.LOCATION || other.viewType != ViewType.LOCATION) {
            return viewType == other.viewType;
        }
        return TextUtils.equals(locationName, other.locationName) && TextUtils.equals(country, other.country)
                && equal(latitude, other.latitude) && equal(longitude, other.longitude);
    }

    private static boolean equal(Double a, Double b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return viewType == ViewType.LOCATION ? (locationName + "," + country + "," + latitude + "," + longitude).hashCode()
                : viewType.hashCode();
    }
}
