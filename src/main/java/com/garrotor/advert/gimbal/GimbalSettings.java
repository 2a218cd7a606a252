package com.garrotor.advert.gimbal;

import android.content.Context;

/**
 * The Gimbal proximity settings of the ad SDK, kept in the SDK's "gimbal" preferences. The setters
 * are internal: the app reaches them through InvokeHelper.
 */
public class GimbalSettings {

    static final String PREFERENCES = "gimbal";
    static final String KEY_ENABLED = "gimbal_enabled";
    static final String KEY_API_KEY = "gimbal_api_key";
    static final String KEY_GOOGLE_PROJECT_NUMBER = "gimbal_google_project_number";

    void setGimbalEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    void setGimbalAPIKey(Context context, String apiKey) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_API_KEY, apiKey).apply();
    }

    void setGimbalGoogleProjectApiNumber(Context context, String projectNumber) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_GOOGLE_PROJECT_NUMBER, projectNumber).apply();
    }
}
