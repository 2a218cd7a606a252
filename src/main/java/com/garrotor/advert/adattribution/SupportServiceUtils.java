package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.internal.Logger;

public final class SupportServiceUtils {
    static final String PREFERENCES = "verve_support_service";
    static final String KEY_REGION_EXIT_ID = "region_exit_id";

    /**
     * Starts the ad SDK's support service; the system may refuse while the app is in background.
     */
    public static void startSupportService(Context context) {
        try {
            context.startService(new Intent(context, VerveSupportService.class));
        } catch (IllegalStateException | SecurityException e) {
            Logger.logDebug("Support service not started: " + e);
        }
    }

    /**
     * Hands the support service the id of the region the device left: kept in the service's
     * preferences, then the service is started. Internal: the app reaches it through
     * InvokeHelper.
     */
    void notifySupportService(Context context, String regionExitId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REGION_EXIT_ID, regionExitId).apply();
        startSupportService(context);
    }
}
