/*
 * Stores configurations as raw JSON in private preferences and rebuilds a Configuration from that
 * text when read. In the shown code the endpoint appears only in the store log.
 */
package com.garrotor.advert.configuration;

import android.content.Context;

import com.garrotor.advert.internal.Logger;

import org.json.JSONException;

/**
 * The ad SDK's configuration from its endpoint, kept in the preferences "verveconfig" for the
 * next start.
 */
public class ConfigurationRequest {
    private static final String PREFS = "verveconfig";
    private static final String KEY = "configuration";
    private final String endpoint;

    public ConfigurationRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The configuration stored last, or null.
     */
    public Configuration getStoredConfiguration(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. On first run the key is absent, so null comes back and
        // the caller gets no configuration.
        String json = context.getSharedPreferences(PREFS, 0).getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return new Configuration(json);
        } catch (JSONException e) {
            Logger.logDebug("Stored configuration unreadable", e);
            return null;
        }
    }

    public void storeConfiguration(Context context, Configuration configuration) {
        Logger.logDebug("Configuration stored (endpoint " + endpoint + ")");
        // apply writes to disk in the background, but a read straight afterwards already sees the
        // new value through the in-memory preferences.
        context.getSharedPreferences(PREFS, 0).edit().putString(KEY, configuration.toJson()).apply();
    }
}
