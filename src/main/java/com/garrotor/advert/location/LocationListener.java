package com.garrotor.advert.location;

import android.location.Location;

/**
 * Told the device location the ad SDK's support service uses.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
