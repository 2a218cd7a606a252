package com.garrotor.droid.sideline.v2;

import android.graphics.Point;

import com.garrotor.droid.sideline.managers.PageviewHandler;
import com.garrotor.droid.sideline.v2.videoplayer.ReportVideoCallback;

/**
 * Base of the screens that play a video: they tell what plays and where it stands, and report
 * the video actions their player starts.
 */
public abstract class VideoPlayerReportingActivity extends VerveFragmentActivity implements ReportVideoCallback {

    public abstract String getVideoUrl();

    public abstract String getVideoTitle();

    public abstract boolean isLiveStream();

    public abstract boolean isVideoPlaying();

    public abstract float getVideoCurrentPosition();

    public abstract float getVideoDration();

    public abstract Point getVideoSize();

    public abstract Point getVideoViewSize();

    protected abstract void reportVideoPlay(PageviewHandler.VideoAction action);

    @Override
    public void onVideoPlay(PageviewHandler.VideoAction action) {
        reportVideoPlay(action);
    }

    /**
     * Looks up whether the user limited ad tracking; the callback hears on the main thread.
     */
    protected void handleLimitedAdTracking(GetLimitedAdTrackingTask.LimitedAdTrackingCallback callback) {
        new GetLimitedAdTrackingTask(this, callback).execute();
    }
}
