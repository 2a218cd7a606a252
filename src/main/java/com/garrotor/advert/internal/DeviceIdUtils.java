package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * The user id of ad requests: the advertising id when Play services give one (with its
 * limit-tracking flag), else an id made once for this install. The last id is kept in the
 * preferences.
 */
public class DeviceIdUtils {
    private static final String PREF_UID = "uid";
    private static final String PREF_LIMIT_TRACKING = "limitTracking";

    public DeviceIdUtils() {
    }

    /**
     * The stored id only, for use on the main thread.
     */
    public void setRequestUIDFromPreferences(AdRequest request, SharedPreferences preferences) {
        request.setUid(preferences.getString(PREF_UID, null));
        if (preferences.getBoolean(PREF_LIMIT_TRACKING, false)) {
            request.setLimitUserTrackingEnabled(true);
        }
    }

    /**
     * Looks the advertising id up: call it on a background thread.
     */
    public void setRequestUID(AdRequest request, Context context, SharedPreferences preferences) {
        String uid = null;
        boolean limitTracking = false;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            uid = info.getId();
            limitTracking = info.isLimitAdTrackingEnabled();
        } catch (Throwable e) {
            Logger.logDebug("No advertising id: " + e);
        }
        if (uid == null) {
            uid = preferences.getString(PREF_UID, null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
            }
        }
        preferences.edit().putString(PREF_UID, uid).putBoolean(PREF_LIMIT_TRACKING, limitTracking).apply();
        setRequestUIDFromPreferences(request, preferences);
    }
}
