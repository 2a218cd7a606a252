package com.garrotor.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoder service (android.location.Geocoder), which this host lacks: a
 * Robolectric shadow, registered for every run in robolectric.properties, that finds the places of
 * stubs/data/stubs/wdt/places.txt whose address begins with the searched name (ignoring case).
 */
@Implements(Geocoder.class)
public class GeocoderStub {

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        String query = name.trim().toLowerCase(Locale.ENGLISH);
        List<Address> found = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GeocoderStub.class.getResourceAsStream("/stubs/wdt/places.txt"), "UTF-8"))) {
            for (String line = in.readLine(); line != null && found.size() < max; line = in.readLine()) {
                String[] f = line.trim().split("\\s+", 5); // name latitude longitude country address
                if (f.length < 5 || f[0].startsWith("#") || query.isEmpty()
                        || !f[4].toLowerCase(Locale.ENGLISH).startsWith(query)) {
                    continue;
                }
                Address address = new Address(Locale.ENGLISH);
                address.setLocality(f[4].split(",")[0]);
                address.setCountryCode(f[3]);
                address.setAddressLine(0, f[4]);
                address.setLatitude(Double.parseDouble(f[1]));
                address.setLongitude(Double.parseDouble(f[2]));
                found.add(address);
            }
        }
        return found;
    }
}
