/*
 * Lets an app decide whether the ad library asks for location permission.
 */
package com.garrotor.advert;

public interface LocationPermissionDelegate {
    boolean shouldAdLibraryRequestLocationPermission();
}
