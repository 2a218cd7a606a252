/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest, play-services-ads), which
 * no registry serves: a plain ad service. An ad unit is filled when the data file
 * stubs/gms/inventory.properties (on the class path) lists it, with the text of its creative;
 * any other unit gets no fill.
 */
package com.google.android.gms.ads;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** The creative text of the unit, or null for no fill. */
    static String creativeFor(String adUnitId) {
        try (InputStream in = AdRequest.class.getResourceAsStream("/stubs/gms/inventory.properties")) {
            if (in == null || adUnitId == null) {
                return null;
            }
            Properties inventory = new Properties();
            inventory.load(in);
            return inventory.getProperty(adUnitId);
        } catch (IOException e) {
            return null;
        }
    }
}
