package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * The ad attribution settings of the ad SDK (geofences, iBeacons, diagnostic mode), kept in the
 * SDK's "advattribution" preferences. The setters are internal: the app reaches them through
 * InvokeHelper.
 */
public class AdvAttributionSettings {

    static final String PREFERENCES = "advattribution";
    static final String KEY_GEOFENCE_ENABLED = "geofence_enabled";
    static final String KEY_IBEACON_ENABLED = "ibeacon_enabled";
    static final String KEY_DIAGNOSTIC_MODE = "diagnostic_mode";

    void setGeofenceEnabled(Context context, boolean enabled) {
        store(context, KEY_GEOFENCE_ENABLED, enabled);
    }

    void setIBeaconEnabled(Context context, boolean enabled) {
        store(context, KEY_IBEACON_ENABLED, enabled);
    }

    void setDiagnosticMode(Context context, boolean enabled) {
        store(context, KEY_DIAGNOSTIC_MODE, enabled);
    }

    private void store(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
