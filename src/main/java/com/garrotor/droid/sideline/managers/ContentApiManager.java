package com.garrotor.droid.sideline.managers;

/**
 * The app's access to the content API: content, hierarchy, weather and reports.
 */
public class ContentApiManager {
}
