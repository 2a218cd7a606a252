/*
 * Stores name/value settings in a map that is filled by put while the hierarchy is parsed and read
 * back with a caller-given fallback for names that are absent.
 */
package com.garrotor.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * The app settings the content server sends with the hierarchy (name/value pairs).
 */
public class UserPreferences {

    private final Map<String, String> values = new HashMap<String, String>();

    void put(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = values.get(name);
        // Only a missing name yields the default; any present value other than "true" (ignoring
        // case, after trimming) reads as false, e.g. "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
