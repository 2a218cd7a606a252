package com.garrotor.droid.sideline.v2.videoplayer;

/**
 * Shows or hides the loading indicator; VideoPlayerView calls onShowProgress when loading a path.
 */
interface VideoProgressBarVisibilityCallback {
    void onShowProgress();
    void onHideProgress();
}
