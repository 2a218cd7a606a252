package com.garrotor.droid.sideline.v2;

import android.app.Application;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.sideline.Configuration;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.ContentApiManager;

import java.io.IOException;

/**
 * The app's start: creates the app's managers and loads the configuration.
 */
public class VerveApplication extends Application {

    private static VerveApplication instance;

    private EventLogger eventLogger;

    private Configuration configuration;

    private ContentApiManager contentApiManager;

    /** The hash of the activity that came to the foreground last. */
    private int lastActivityInForegroundHash;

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

    public void setLastActivityInForegroundHash(int hash) {
        lastActivityInForegroundHash = hash;
    }
}
