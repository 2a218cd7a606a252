/*
 * Reads the device's advertising-ID info on a background thread and reports whether
 * limit-ad-tracking is on. doInBackground turns every lookup failure into false instead of an
 * error, and onPostExecute hands the Boolean to the callback on the UI thread only if the activity
 * is still open.
 */
package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.droid.sideline.common.Logger;

import java.io.IOException;

/**
 * GetLimitedAdTrackingTask asynchronously checks for the Limited Ad Tracking status. The result is passed
 * to the LimitedAdTrackingCallback
 */
public class GetLimitedAdTrackingTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private LimitedAdTrackingCallback trackingCallback;

    public interface LimitedAdTrackingCallback {
        void onSuccess(boolean limitedAdTracking);
    }

    public GetLimitedAdTrackingTask (Activity activity, LimitedAdTrackingCallback trackingCallback) {
        this.activity = activity;
        this.trackingCallback = trackingCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starting at null lets every failed lookup fall through to the false result below.
        AdvertisingIdClient.Info adInfo = null;

        try {
            // Blocking call, which is why it runs in doInBackground rather than on the main
            // thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
        } catch (Exception e) {
            // Only exceptions outside the three listed types are logged; all of them leave adInfo
            // null.
            Logger.logWarning("GooglePlayServices not available", e);
        }

        return (adInfo != null) ? (adInfo.isLimitAdTrackingEnabled()) : false;
    }

    @Override
    protected void onPostExecute(Boolean isLimitedAdTracking) {
        // Skipped when the activity is closing or no callback was given, so the result is simply
        // dropped.
        if (activity.isFinishing() == false && trackingCallback != null) {
            trackingCallback.onSuccess(isLimitedAdTracking);
        }
    }
}
