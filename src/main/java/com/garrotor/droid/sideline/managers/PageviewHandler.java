package com.garrotor.droid.sideline.managers;

/**
 * Receives the app's page views and other reports; implementations are named in config.properties.
 */
public interface PageviewHandler {
}
