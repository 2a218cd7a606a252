package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.internal.Logger;

public final class SupportServiceUtils {
    private SupportServiceUtils() {
    }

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
}
