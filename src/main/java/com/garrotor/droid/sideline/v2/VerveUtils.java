package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garrotor.droid.sideline.R;

/**
 * The app's shared helpers.
 */
public class VerveUtils {

    /**
     * The WDT forecast URL template (_LAT_, _LON_, _UNITS_; HTML-escaped): the "wdt_endpoint"
     * setting, else the app's resource.
     */
    public static String getWDTEndpoint(Context context) {
        String endpoint = PreferenceManager.getDefaultSharedPreferences(context).getString("wdt_endpoint", null);
        return TextUtils.isEmpty(endpoint) ? context.getString(R.string.wdt_endpoint) : endpoint;
    }

    public static String getWDTApiKey() {
        return VerveApplication.getInstance().getString(R.string.wdt_api_key);
    }
}
