package com.garrotor.advert.adattribution;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrotor.advert.internal.Logger;

/**
 * The ad SDK's support service, in the app's own process: it keeps the app's session (see
 * AppStateBinder) for the SDK, which binds it with the extra "VerveAdSDK" (or "debugmode").
 */
public class VerveSupportService extends Service {
    private static boolean running;
    private AppStateBinder binder;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        binder = new AppStateBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.getBooleanExtra("debugmode", false)) {
            Logger.logDebug("VerveSupportService bound in debug mode");
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
