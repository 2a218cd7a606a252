package com.garrotor.droid.sideline.v2.videoplayer;

/**
 * Reports a seek's start and its end, each with the seek position.
 */
public interface VideoSeekListener {
    void onSeekStart(int seekPosition);
    void onSeekEnd(int seekPosition);
}
