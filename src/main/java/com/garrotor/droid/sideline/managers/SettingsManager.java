/*
 * Wraps the application's default SharedPreferences in a lazily created singleton that takes its
 * context from VerveApplication. Each getter falls back to a fixed default when its key was never
 * written. Each setter writes through apply(), so the value is visible at once in memory and
 * written to disk later. Seen-state is kept as string sets keyed by block and external id. Weather
 * locations are stored as JSON strings, and the last device position is stored as raw double bits.
 * Deep-link preview and diagnostics switches are stored as plain booleans and query strings.
 */
package com.garrotor.droid.sideline.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment.ViewType;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTRadarFragment;
import com.garrotor.droid.sideline.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.sideline.v2.wdt.model.WDTLocation;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's and the app's persisted settings.
 */
public class SettingsManager {

    /**
     * Created on the first getInstance call and then reused by every caller.
     */
    private static SettingsManager instance;

    private final SharedPreferences preferences;

    /**
     * Private, so the single instance can only come from getInstance.
     */
    private SettingsManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that two threads calling it at the same moment cannot each build their own
     * instance.
     */
    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager(VerveApplication.getInstance());
        }
        return instance;
    }

    /**
     * Two separate sets: one for items opened on the article screen, and one for items seen in a
     * list, so one kind of mark never implies the other.
     */
    private static final String KEY_SEEN_ITEMS = "breaking_news_seen_items";
    private static final String KEY_SEEN_IN_LIST_ITEMS = "breaking_news_seen_in_list_items";
    private static final String KEY_SAVED_NEWS_LAST_CHANGE = "saved_news_last_change";
    private static final String KEY_SAVED_VIDEOS_LAST_CHANGE = "saved_videos_last_change";

    /**
     * An item is known by its block and external id.
     */
    private static String seenKey(ContentItem item) {
        // For example, block 12 and external id "abc" give "12/abc", so the same external id in
        // two different blocks is tracked as two separate items.
        return item.getDisplayBlockId() + "/" + item.getExternalId();
    }

    private boolean isMarked(String key, ContentItem item) {
        // An absent key yields the empty default set, so nothing counts as marked until mark has
        // run once.
        return preferences.getStringSet(key, new HashSet<String>()).contains(seenKey(item));
    }

    private void mark(String key, ContentItem item) {
        // Copies the stored set, because the set handed back by getStringSet must not be changed;
        // writing the same instance back might also not be seen as a change.
        Set<String> seen = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        seen.add(seenKey(item));
        // Writes back the whole set with the new key added; adding a key that is already present
        // leaves the set as it was.
        preferences.edit().putStringSet(key, seen).apply();
    }

    public boolean isContentItemMarkedAsSeen(ContentItem item) {
        return isMarked(KEY_SEEN_ITEMS, item);
    }

    public void markContentItemAsSeen(ContentItem item) {
        mark(KEY_SEEN_ITEMS, item);
    }

    public boolean isContentItemMarkedAsSeenInList(ContentItem item) {
        return isMarked(KEY_SEEN_IN_LIST_ITEMS, item);
    }

    public void markContentItemAsSeenInList(ContentItem item) {
        mark(KEY_SEEN_IN_LIST_ITEMS, item);
    }

    public long getSavedNewsLastChange() {
        // 0 when no change was ever recorded.
        return preferences.getLong(KEY_SAVED_NEWS_LAST_CHANGE, 0);
    }

    public void setSavedNewsLastChange(long time) {
        preferences.edit().putLong(KEY_SAVED_NEWS_LAST_CHANGE, time).apply();
    }

    public long getSavedVideosLastChange() {
        return preferences.getLong(KEY_SAVED_VIDEOS_LAST_CHANGE, 0);
    }

    public void setSavedVideosLastChange(long time) {
        preferences.edit().putLong(KEY_SAVED_VIDEOS_LAST_CHANGE, time).apply();
    }

    // Deep-link switches (NotificationRoutingActivity): ad preview, QA preview and diagnostics.

    private void putBoolean(String key, boolean value) {
        // Shared by the boolean deep-link switches below; each call commits its own one-key edit.
        preferences.edit().putBoolean(key, value).apply();
    }

    /** The pairs as a query string, e.g. "a=1&b=2". */
    private static String join(ArrayList<Pair<String, String>> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> pair : parameters) {
            // The "&" goes only before the second and later pairs, so a list with one pair gives
            // "a=1" and an empty list gives "". Keys and values are not escaped.
            builder.append(builder.length() > 0 ? "&" : "").append(pair.first).append('=').append(pair.second);
        }
        return builder.toString();
    }

    public boolean isAdmin() {
        // false until something writes the "admin" key.
        return preferences.getBoolean("admin", false);
    }

    public void setAdPreviewActivated(boolean activated) {
        putBoolean("ad_preview_activated", activated);
    }

    public void setAdPreviewEnabled(boolean enabled) {
        putBoolean("ad_preview_enabled", enabled);
    }

    public void storeAdPreviewParameters(ArrayList<Pair<String, String>> parameters) {
        // Replaces any previously stored parameters as a whole.
        preferences.edit().putString("ad_preview_parameters", join(parameters)).apply();
    }

    public void setShowAdPreviewParametersOnDeepLink(boolean show) {
        putBoolean("ad_preview_show_on_deep_link", show);
    }

    public void setQAPreviewActivated(boolean activated) {
        putBoolean("qa_preview_activated", activated);
    }

    /** Stores the "size" parameter ("WIDTHxHEIGHT", e.g. "320x50") as width and height. */
    public void storeQAPreviewSize(ArrayList<Pair<String, String>> parameters, Context context) {
        // Only the pair named "size" is used; if several are given, the last one wins. For
        // "320x50", split gives ["320", "50"], so width is 320 and height is 50. A value without
        // an "x" throws ArrayIndexOutOfBoundsException, and one that is not a number throws
        // NumberFormatException.
        for (Pair<String, String> pair : parameters) {
            if ("size".equals(pair.first)) {
                String[] size = pair.second.split("x");
                preferences.edit().putInt("qa_preview_width", Integer.parseInt(size[0]))
                        .putInt("qa_preview_height", Integer.parseInt(size[1])).apply();
            }
        }
    }

    public void storeQAPreviewParameters(ArrayList<Pair<String, String>> parameters, Context context) {
        // Stored in the same "a=1&b=2" form that getQAPreviewParameter parses back.
        preferences.edit().putString("qa_preview_parameters", join(parameters)).apply();
    }

    public void setShowQAPreviewOnDeepLink(boolean show) {
        putBoolean("qa_preview_show_on_deep_link", show);
    }

    public void setDiagnosticsEventLoggerEnabled(boolean enabled) {
        putBoolean("diagnostics_event_logger_enabled", enabled);
    }

    public void setShowEventLogsOnDeepLink(boolean show) {
        putBoolean("diagnostics_show_event_logs_on_deep_link", show);
    }

    public void setDiagnosticsConfigEndpoint(String endpoint) {
        preferences.edit().putString("diagnostics_config_endpoint", endpoint).apply();
    }

    // WDT weather

    /**
     * @return 0: imperial (°F, mph, inHg), 1: metric (°C, km/h, hPa)
     */
    public int getWDTWeatherUnitsMode() {
        // 0 (imperial) when the user never chose.
        return preferences.getInt("wdt_weather_units_mode", 0);
    }

    public WDTLocation getWDTSelectedLocation() {
        try {
            // null when no location was ever stored; unreadable JSON also gives null through the
            // catch.
            String json = preferences.getString("wdt_selected_location", null);
            return json == null ? null : readWDTLocation(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setWDTSelectedLocation(WDTLocation location) {
        // Passing null to putString removes the key, so a null location reads back as null.
        preferences.edit().putString("wdt_selected_location", location == null ? null : writeWDTLocation(location).toString()).apply();
    }

    /**
     * @return the user's saved locations in their order (a new list each call)
     */
    public List<WDTLocation> getWDTAddedLocations() {
        List<WDTLocation> locations = new ArrayList<>();
        try {
            // The "[]" default gives an empty list when nothing has been stored yet.
            JSONArray array = new JSONArray(preferences.getString("wdt_added_locations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                locations.add(readWDTLocation(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // unreadable: none
        }
        return locations;
    }

    public void setWDTAddedLocations(List<WDTLocation> locations) {
        // The whole stored array is replaced, in the list's order, so a later read returns the
        // same order.
        JSONArray array = new JSONArray();
        for (WDTLocation location : locations) {
            array.put(writeWDTLocation(location));
        }
        preferences.edit().putString("wdt_added_locations", array.toString()).apply();
    }

    private static WDTLocation readWDTLocation(JSONObject json) {
        // A missing "type" counts as LOCATION. A type name that is not in ViewType makes valueOf
        // throw IllegalArgumentException, which the JSONException handlers in the callers do not
        // catch.
        ViewType type = ViewType.valueOf(json.optString("type", ViewType.LOCATION.name()));
        WDTLocation location;
        if (type == ViewType.LOCATION) {
            WDTForecastCity city = new WDTForecastCity();
            city.setCityName(json.optString("name"));
            // The "country" key fills the city's state abbreviation, which is what the writer
            // stored as the location's country.
            city.setStateAbbr(json.optString("country"));
            // optDouble yields NaN when "lat" or "lon" is absent, which happens whenever the
            // writer had no coordinates to store.
            city.setLatLng(json.optDouble("lat"), json.optDouble("lon"));
            location = new WDTLocation(city);
        } else {
            // Types other than LOCATION are rebuilt from the application context, the type, a name
            // and a country only; no coordinates are read for them.
            location = new WDTLocation(VerveApplication.getInstance(), type);
            location.setLocationName(json.optString("name"));
            location.setCountry(json.optString("country"));
        }
        return location;
    }

    private static JSONObject writeWDTLocation(WDTLocation location) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", location.getViewType().name());
            // JSONObject.put with a null value drops the key, so a null name reads back through
            // optString as an empty string.
            json.put("name", location.getLocationName());
            json.put("country", location.getLocationCountry());
            // Coordinates are written only for the LOCATION type and only when present, which
            // matches what readWDTLocation reads back.
            LatLng coordinates = location.getViewType() == ViewType.LOCATION ? location.getLocationCoordinates() : null;
            if (coordinates != null) {
                json.put("lat", coordinates.latitude);
                json.put("lon", coordinates.longitude);
            }
        } catch (JSONException e) {
            // put rejects NaN or infinite numbers; that case, like any other JSONException here,
            // surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * @return the radar overlay's transparency in percent
     */
    public int getWDTOverlayTransparency() {
        // Falls back to the radar screen's own default until the user changes it.
        return preferences.getInt("wdt_overlay_transparency", WDTRadarFragment.DEFAULT_TRANSPARENCY);
    }

    public void setWDTOverlayTransparency(int percent) {
        preferences.edit().putInt("wdt_overlay_transparency", percent).apply();
    }

    public String getWDTMapBaseLayer() {
        return preferences.getString("wdt_map_base_layer", WDTRadarFragment.DEFAULT_BASE_LAYER);
    }

    public void setWDTMapBaseLayer(String baseLayer) {
        preferences.edit().putString("wdt_map_base_layer", baseLayer).apply();
    }

    public String getWDTMapOverlay() {
        return preferences.getString("wdt_map_overlay", WDTRadarFragment.DEFAULT_OVERLAY);
    }

    public void setWDTMapOverlay(String overlayGroup) {
        preferences.edit().putString("wdt_map_overlay", overlayGroup).apply();
    }

    public boolean isWDTLegendEnabled() {
        return preferences.getBoolean("wdt_legend_enabled", WDTRadarFragment.DEFAULT_SHOW_LEGEND);
    }

    public void setWDTLegendEnabled(boolean enabled) {
        preferences.edit().putBoolean("wdt_legend_enabled", enabled).apply();
    }

    /**
     * @return whether the radar's map shows satellite images rather than the road map
     */
    public boolean isWDTRMapTypeGPS() {
        return preferences.getBoolean("wdt_map_type_satellite", false);
    }

    public void setWDTRMapTypeGPS(boolean satellite) {
        preferences.edit().putBoolean("wdt_map_type_satellite", satellite).apply();
    }

    /**
     * @return the device's last known position, or null
     */
    public Location getLastLocation() {
        // Only the presence of the latitude key is checked, because setLastLocation always writes
        // both keys in one edit.
        if (!preferences.contains("last_location_lat")) {
            return null;
        }
        Location location = new Location("saved");
        // SharedPreferences has no double type, so the raw bits are stored in a long;
        // doubleToLongBits and longBitsToDouble round-trip the value exactly.
        location.setLatitude(Double.longBitsToDouble(preferences.getLong("last_location_lat", 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong("last_location_lon", 0)));
        return location;
    }

    public void setLastLocation(Location location) {
        // Both coordinates go into one edit, so a reader never sees one coordinate without the
        // other.
        preferences.edit().putLong("last_location_lat", Double.doubleToLongBits(location.getLatitude()))
                .putLong("last_location_lon", Double.doubleToLongBits(location.getLongitude())).apply();
    }

    // region CSS

    /**
     * How sections are laid out: NATIVE (fixed layouts) or CSS (the stylesheet's layouts).
     */
    public enum CategoryLayoutMode {
        NATIVE, CSS
    }

    private static final String KEY_CSS_AUTO_REFRESH_RESTART = "css_auto_refresh_restart";
    private static final String KEY_CSS_DIAGNOSTICS_URL = "css_diagnostics_url";
    private static final String KEY_CSS_DIAGNOSTICS_REFRESH_TIME = "css_diagnostics_refresh_time";
    private static final String KEY_SHOW_CSS_DIAGNOSTICS_ON_DEEP_LINK = "show_css_diagnostics_on_deep_link";
    private static final String KEY_REMOTE_CSS_ACTIVATED = "remote_css_activated";

    /**
     * From the resource category_layout_mode.
     */
    public CategoryLayoutMode getCategoryLayoutMode() {
        // valueOf throws IllegalArgumentException unless the resource string is exactly "NATIVE"
        // or "CSS".
        return CategoryLayoutMode.valueOf(VerveApplication.getInstance().getString(R.string.category_layout_mode));
    }

    /**
     * Set when a remote CSS refresh restarts the main screen.
     */
    public void setCSSAutoRefreshRestart(boolean restart) {
        preferences.edit().putBoolean(KEY_CSS_AUTO_REFRESH_RESTART, restart).apply();
    }

    public void setCSSDiagnosticsUrl(String url) {
        preferences.edit().putString(KEY_CSS_DIAGNOSTICS_URL, url).apply();
    }

    public String getCSSDiagnosticsUrl() {
        return preferences.getString(KEY_CSS_DIAGNOSTICS_URL, null);
    }

    /**
     * Seconds between remote CSS refreshes; -1 refreshes once.
     */
    public void setCSSDiagnosticsRefreshTime(int seconds) {
        preferences.edit().putInt(KEY_CSS_DIAGNOSTICS_REFRESH_TIME, seconds).apply();
    }

    public int getCSSDiagnosticsRefreshTime() {
        // Defaults to -1, which means a single refresh, when no interval was ever set.
        return preferences.getInt(KEY_CSS_DIAGNOSTICS_REFRESH_TIME, -1);
    }

    public void setShowCSSDiagnosticsOnDeepLink(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_CSS_DIAGNOSTICS_ON_DEEP_LINK, show).apply();
    }

    /**
     * Set by a diagnostics deep link: the main screen then starts the remote CSS refresh
     * (FlexibleUiHandler.diagnosticsAutoRefresh) and clears it.
     */
    public boolean isShowCSSDiagnosticsOnDeepLink() {
        return preferences.getBoolean(KEY_SHOW_CSS_DIAGNOSTICS_ON_DEEP_LINK, false);
    }

    public void setRemoteCssActivated(boolean activated) {
        preferences.edit().putBoolean(KEY_REMOTE_CSS_ACTIVATED, activated).apply();
    }

    // endregion

    /**
     * A parameter of the QA preview deep link, or null when QA preview is off or has no such
     * parameter.
     */
    public String getQAPreviewParameter(String name) {
        // While QA preview is off, stored parameters are ignored and every name gives null.
        if (!preferences.getBoolean("qa_preview_activated", false)) {
            return null;
        }
        // The "?" prefix makes Uri parse the stored string as a query. With "a=1&b=2" stored, the
        // name "b" gives "2", and a name that is not present gives null.
        return Uri.parse("?" + preferences.getString("qa_preview_parameters", "")).getQueryParameter(name);
    }

    // WSI weather

    /**
     * @return 0: °F, any other value: °C
     */
    public int getWsiWeatherUnitsMode() {
        // 0 (°F) when the user never chose.
        return preferences.getInt("wsi_weather_units_mode", 0);
    }
}
