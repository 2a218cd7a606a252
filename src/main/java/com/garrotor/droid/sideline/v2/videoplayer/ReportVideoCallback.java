package com.garrotor.droid.sideline.v2.videoplayer;

import com.garrotor.droid.sideline.managers.PageviewHandler;

/**
 * Hears the video actions a VideoPlayerView starts (content video or preroll ad).
 */
public interface ReportVideoCallback {
    void onVideoPlay(PageviewHandler.VideoAction action);
}
