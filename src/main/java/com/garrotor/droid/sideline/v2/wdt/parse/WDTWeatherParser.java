/*
 * Turns the cached WDT feed text into one WDTWeatherData. The location and current conditions are
 * built from their objects, and there is one daily or hourly entry per array element. Absent
 * sections stay null or become empty lists, so only text that is not a JSON object, or an array
 * element that is not an object, makes it fail, and that JSONException comes out as an
 * IOException. The text, number and whole helpers turn missing or null fields into null instead of
 * a default.
 */
package com.garrotor.droid.sideline.v2.wdt.parse;

import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherDataHourly;
import com.garrotor.droid.sideline.v2.wdt.model.WDTWeatherLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the WDT forecast feed (JSON): "units", "location", "current", "daily" and "hourly".
 */
public class WDTWeatherParser {

    /**
     * @param json the feed's text, as cached; null or empty: no forecast
     * @return the forecast, or null when there is none
     * @throws IOException when the text is not the feed
     */
    public static WDTWeatherData parseWDTWeatherData(String json) throws IOException {
        // Blank text such as "  " is treated like an empty cache and returns null rather than
        // throwing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONObject loc = root.optJSONObject("location");
            // Coordinates fall back to 0 when missing, while every other field may come back null.
            WDTWeatherLocation location = loc == null ? null : new WDTWeatherLocation(text(loc, "city"),
                    text(loc, "region"), text(loc, "country"), loc.optDouble("lat", 0), loc.optDouble("lon", 0),
                    number(loc, "utc_offset"));
            JSONObject cur = root.optJSONObject("current");
            WDTWeatherDataCurrent current = cur == null ? null : new WDTWeatherDataCurrent(text(cur, "icon_code"),
                    text(cur, "wx"), text(cur, "sunrise"), text(cur, "sunset"), text(cur, "wnd_dir"),
                    number(cur, "temp"), number(cur, "apparent_temp"), number(cur, "dewp"), number(cur, "wnd_spd"),
                    number(cur, "sfc_press"), whole(cur, "rh"));
            List<WDTWeatherDataDaily> daily = new ArrayList<>();
            JSONArray days = root.optJSONArray("daily");
            // The null check in the loop condition gives an empty list for a missing "daily" array
            // without a separate branch.
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                daily.add(new WDTWeatherDataDaily(text(day, "date"), number(day, "max_temp"), number(day, "min_temp"),
                        text(day, "wx"), text(day, "icon_code"), whole(day, "pop")));
            }
            List<WDTWeatherDataHourly> hourly = new ArrayList<>();
            JSONArray hours = root.optJSONArray("hourly");
            for (int i = 0; hours != null && i < hours.length(); i++) {
                JSONObject hour = hours.getJSONObject(i);
                hourly.add(new WDTWeatherDataHourly(text(hour, "time"), number(hour, "temp"), text(hour, "wx"),
                        text(hour, "icon_code"), whole(hour, "pop")));
            }
            return new WDTWeatherData(text(root, "units"), location, current, daily, hourly);
        } catch (JSONException e) {
            throw new IOException("Not a WDT forecast: " + e.getMessage(), e);
        }
    }

    private static String text(JSONObject o, String name) {
        // isNull is true both for a missing key and for JSON null, so either gives null; any other
        // value, numbers included, comes back in its string form.
        return o.isNull(name) ? null : o.optString(name);
    }

    private static Double number(JSONObject o, String name) {
        // optDouble yields NaN when the field is missing or cannot be read as a number, for
        // example "n/a", and NaN is mapped to null.
        double value = o.optDouble(name);
        return Double.isNaN(value) ? null : value;
    }

    private static Integer whole(JSONObject o, String name) {
        Double value = number(o, name);
        // Math.round rounds halves up, so a pop of 62.5 becomes 63 and 40.4 becomes 40.
        return value == null ? null : (int) Math.round(value);
    }
}
