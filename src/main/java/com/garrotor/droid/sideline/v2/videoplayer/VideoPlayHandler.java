package com.garrotor.droid.sideline.v2.videoplayer;

/**
 * Handles video plays; implementations are named in config.properties.
 */
public interface VideoPlayHandler {
}
