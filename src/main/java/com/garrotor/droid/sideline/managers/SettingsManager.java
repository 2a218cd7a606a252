package com.garrotor.droid.sideline.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveApplication;

/**
 * The user's and the app's persisted settings.
 */
public class SettingsManager {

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

    // WSI weather

    /**
     * @return 0: °F, any other value: °C
     */
    public int getWsiWeatherUnitsMode() {
        return preferences.getInt("wsi_weather_units_mode", 0);
    }

    // WDT weather

    /**
     * @return 0: imperial (°F, mph, inHg), 1: metric (°C, km/h, hPa)
     */
    public int getWDTWeatherUnitsMode() {
        return preferences.getInt("wdt_weather_units_mode", 0);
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
        return CategoryLayoutMode.valueOf(VerveApplication.getInstance().getString(R.string.category_layout_mode));
    }

    /**
     * Set when a remote CSS refresh restarts the main screen.
     */
    public void setCSSAutoRefreshRestart(boolean restart) {
        preferences.edit().putBoolean(KEY_CSS_AUTO_REFRESH_RESTART, restart).apply();
    }

    public boolean isCSSAutoRefreshRestart() {
        return preferences.getBoolean(KEY_CSS_AUTO_REFRESH_RESTART, false);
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
}
