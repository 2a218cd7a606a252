package com.garrotor.droid.sideline.v2.wdt.helpers;

import android.content.Context;

import com.garrotor.droid.sideline.R;

/**
 * Shows the feed's values (always fetched in "us" units: °F, mph, inHg) in the units the user
 * chose: mode 0 (imperial) keeps them, mode 1 (metric) shows °C, km/h and hPa.
 */
public class WDTUnitConvertBuilder {

    public static final int UNITS_METRIC = 1;

    public static String toDegrees(Context context, Double fahrenheit, int mode) {
        if (mode == UNITS_METRIC) {
            return context.getString(R.string.wdt_unit_celsius, Math.round((fahrenheit - 32) * 5 / 9));
        }
        return context.getString(R.string.wdt_unit_fahrenheit, Math.round(fahrenheit));
    }

    public static String toSpeed(Context context, Double mph, int mode) {
        if (mode == UNITS_METRIC) {
            return context.getString(R.string.wdt_unit_kmh, Math.round(mph * 1.609344));
        }
        return context.getString(R.string.wdt_unit_mph, Math.round(mph));
    }

    public static String toPressure(Context context, Double inHg, int mode) {
        if (mode == UNITS_METRIC) {
            return context.getString(R.string.wdt_unit_hpa, Math.round(inHg * 33.8639));
        }
        return context.getString(R.string.wdt_unit_inhg, inHg);
    }
}
