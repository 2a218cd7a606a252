/*
 * Reads config.properties from the classpath and logs each entry. Keys starting with
 * pageviewhandler., videoplayhandler. or publisher. have their values instantiated by reflection.
 * Handlers are collected into lists exposed by the getters, a publisher replaces the previous one,
 * and DefaultPublisher is used when none loads. load must run before the getters return anything
 * useful.
 */
package com.garrotor.droid.sideline;

import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.PageviewHandler;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.videoplayer.VideoPlayHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Configuration {

    private Properties properties = new Properties();

    private List<PageviewHandler> pageviewHandlers = new ArrayList<PageviewHandler>();

    private List<VideoPlayHandler> videoPlayHandlers = new ArrayList<VideoPlayHandler>();

    private Publisher publisher;

    /**
     * Taken from the application singleton when the object is created, so that instance must exist
     * before any Configuration is built.
     */
    private EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

    public Properties getProperties() {
        return properties;
    }

    public List<PageviewHandler> getPageviewHandlers() {
        return pageviewHandlers;
    }

    public List<VideoPlayHandler> getVideoPlayHandlers() {
        return videoPlayHandlers;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void load() throws IOException {
        // Try-with-resources closes the stream once the properties are read, before any key is
        // handled.
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(in);
        }
        Set<Object> keys = properties.keySet();
        // Properties iterates in hash order, so with several publisher keys which one ends up set
        // cannot be predicted, and handlers are added in that same order.
        for (Object keyObject : keys) {
            String key = keyObject.toString();

            final String value = properties.getProperty(key);

            eventLogger.logDebugConfig("Configuration", "Config[" + key + "] = '" + properties.getProperty(key) + "'");

            // Only the key prefix matters; the value is taken as a fully qualified class name with
            // an accessible no-argument constructor.
            if (key.startsWith("pageviewhandler.")) {
                loadPageviewHandler(value);
            } else if (key.startsWith("videoplayhandler.")) {
                loadVideoPlayHandler(value);
            } else if(key.startsWith("publisher.")) {
                loadPublisher(value);
            }
        }

        // If no publisher was loaded use the default one
        if (publisher == null) {
            publisher = new DefaultPublisher();
        }
    }

    /**
     * An unknown class name is skipped without a log entry, and a class that is not a
     * PageviewHandler throws ClassCastException out to the caller.
     */
    public void loadPageviewHandler(final String className) {
        PageviewHandler pageviewHandler = null;

        try {
            Class<?> clazz = Class.forName(className);
            pageviewHandler = (PageviewHandler) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            return;
        } catch (IllegalAccessException | InstantiationException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance of: " + className);
            return;
        }

        pageviewHandlers.add(pageviewHandler);
    }

    private void loadVideoPlayHandler(final String className) {
        VideoPlayHandler videoPlayHandler = null;

        try {
            Class<?> clazz = Class.forName(className);
            videoPlayHandler = (VideoPlayHandler) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            return;
        } catch (IllegalAccessException | InstantiationException e) {
            eventLogger.logWarningConfig("Configuration", "Cannot create an instance o: " + className);
            return;
        }

        videoPlayHandlers.add(videoPlayHandler);
    }

    public void loadPublisher(final String className) {
        Publisher newPublisher = null;

        try {
            Class<?> clazz = Class.forName(className);
            newPublisher = (Publisher) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            // When the class is not found or cannot be created, the publisher set so far is kept
            // and the method returns.
            Logger.logWarning("Failed to load publisher with classname: " + className);
            return;
        } catch (IllegalAccessException | InstantiationException e) {
            eventLogger.logDebugConfig("Configuration", "Cannot create an instance of: " + className);
            return;
        }

        // Replaces any publisher loaded earlier, so the last valid publisher key iterated wins.
        publisher = newPublisher;
    }
}
