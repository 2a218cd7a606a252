/*
 * Writes messages to the Android log, each tagged with the caller's tag and prefixed by a
 * bracketed area name. Each public method fixes one area and one priority (debug, warning or
 * error) and passes the rest through to log.
 */
package com.garrotor.droid.sideline.common;

import android.util.Log;

/**
 * Logs the app's events by area (config, content, analytics, ads, weather, other).
 */
public class EventLogger {

    /**
     * Builds the text as "[area] message" and writes it under the caller's tag. For example, area
     * "Ads" with message "loaded" gives "[Ads] loaded". Areas share the caller's tag and are told
     * apart only by this prefix.
     */
    private void log(int priority, String area, String tag, String message) {
        Log.println(priority, tag, "[" + area + "] " + message);
    }

    public void logDebugConfig(String tag, String message) {
        log(Log.DEBUG, "Config", tag, message);
    }

    public void logWarningConfig(String tag, String message) {
        log(Log.WARN, "Config", tag, message);
    }

    public void logDebugContent(String tag, String message) {
        log(Log.DEBUG, "Content", tag, message);
    }

    public void logWarningContent(String tag, String message) {
        log(Log.WARN, "Content", tag, message);
    }

    public void logErrorContent(String tag, String message) {
        log(Log.ERROR, "Content", tag, message);
    }

    public void logDebugAnalytics(String tag, String message) {
        log(Log.DEBUG, "Analytics", tag, message);
    }

    public void logWarningAnalytics(String tag, String message) {
        log(Log.WARN, "Analytics", tag, message);
    }

    public void logDebugAds(String tag, String message) {
        log(Log.DEBUG, "Ads", tag, message);
    }

    public void logDebugWeather(String tag, String message) {
        log(Log.DEBUG, "Weather", tag, message);
    }

    public void logDebugOther(String tag, String message) {
        log(Log.DEBUG, "Other", tag, message);
    }

    public void logWarningOther(String tag, String message) {
        log(Log.WARN, "Other", tag, message);
    }
}
