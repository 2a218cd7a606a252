package com.garrotor.droid.sideline.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotor.droid.sideline.v2.VerveApplication;

/**
 * The user's and the app's persisted settings.
 */
public class SettingsManager {

    /** How the category lists are laid out. */
    public enum CategoryLayoutMode {
        CSS
    }

    private static SettingsManager instance;

    private final SharedPreferences preferences;

    private SettingsManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager(VerveApplication.getInstance());
        }
        return instance;
    }

    // WDT weather

    /**
     * @return 0: imperial (°F, mph, inHg), 1: metric (°C, km/h, hPa)
     */
    public int getWDTWeatherUnitsMode() {
        return preferences.getInt("wdt_weather_units_mode", 0);
    }
}
