package com.garrotor.droid.sideline.v2;

import android.app.Application;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.droid.sideline.Configuration;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.flexibleui.FlexibleUiHandler;

import java.io.IOException;

/**
 * The app's start: creates the app's managers and loads the configuration.
 */
public class VerveApplication extends Application {

    private static VerveApplication instance;

    private EventLogger eventLogger;

    private Configuration configuration;

    private ContentApiManager contentApiManager;

    private FlexibleUiHandler flexibleUiHandler;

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
        // In the CSS layout mode the stylesheet is loaded now; otherwise the handler stays empty.
        flexibleUiHandler = new FlexibleUiHandler(this,
                SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS);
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
