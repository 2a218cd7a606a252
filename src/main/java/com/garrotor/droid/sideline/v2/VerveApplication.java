package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.app.Application;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdActivity;
import com.garrotor.advert.SplashAdManager;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.sideline.Configuration;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.flexibleui.FlexibleUiHandler;

import java.io.IOException;

/**
 * The app's start: creates the app's managers and loads the configuration. Registered by the
 * launcher, it shows a splash ad when the app comes to the foreground.
 */
public class VerveApplication extends Application implements AppBackgroundListener {

    private static VerveApplication instance;

    private EventLogger eventLogger;

    private Configuration configuration;

    private ContentApiManager contentApiManager;

    private FlexibleUiHandler flexibleUiHandler;

    /** The hash of the activity that came to the foreground last. */
    private int lastActivityInForegroundHash;

    /**
     * The splash ad asked last (null before the first); held so that its view, weakly kept by the
     * SDK, lives until shown.
     */
    private SplashAd splashAd;

    public static VerveApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        eventLogger = new EventLogger();
        configuration = new Configuration();
        contentApiManager = new ContentApiManager();
        try {
            configuration.load();
        } catch (IOException e) {
            eventLogger.logWarningConfig("VerveApplication", "Could not load config.properties: " + e);
        }
        VerveAdSDK.initialize(this);
        // In the CSS layout mode the stylesheet is loaded now; otherwise the handler stays empty.
        flexibleUiHandler = new FlexibleUiHandler(this,
                SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS);
    }

    /**
     * A splash ad from the app's ad server at the start, and on a return from the background once
     * the interval since the last one has passed.
     */
    @Override
    public void onAppBackgroundStateChanged(Activity activity) {
        if (activity != null && (splashAd == null || System.currentTimeMillis()
                - SplashAdActivity.getSplashAdLast(activity) > SplashAdManager.instance().getInterval())) {
            boolean admin = SettingsManager.getInstance().isAdmin();
            try {
                splashAd = new SplashAd(activity, VerveAdUtils.createAdApi(activity));
                InvokeHelper.requestSplashAd(splashAd, new AdRequest(), admin, admin);
            } catch (Exception e) {
                eventLogger.logWarningConfig("VerveApplication", "No splash ad: " + e);
            }
        }
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    public ContentApiManager getCAPI() {
        return contentApiManager;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public FlexibleUiHandler getFlexibleUiHandler() {
        return flexibleUiHandler;
    }

    public void setLastActivityInForegroundHash(int hash) {
        lastActivityInForegroundHash = hash;
    }
}
