/*
 * A VideoView that tracks its own playback state and reports play, pause, resume and completion to
 * a list of PlayerCallback listeners. start(), play() and pause() update that state and notify
 * both the single state listener and every registered callback. onCompletion marks the video as
 * ended, so the next start rewinds to zero and the next seek can restart it. setVideoPath uses
 * weakly held helpers to set up the control handler, show progress, and report whether the path is
 * the content video or a preroll ad.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.garrotor.advert.video.VideoPlayer;
import com.garrotor.droid.sideline.managers.PageviewHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class VideoPlayerView extends VideoView implements MediaPlayer.OnCompletionListener,VideoPlayer,VideoPlayerControlHandler.PlayerControlHandlerInterface{

    /**
     * Lets start() tell a first play (onPlay) from a resume (onResume); onCompletion resets it to
     * STOPPED so a replay fires onPlay again.
     */
    private enum PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    private VideoPlayerViewListener stateListener;
    private VideoPlayerViewSeekListener seekListener;
    private PlaybackState mPlaybackState;
    /**
     * Set by onCompletion and cleared by seekTo and start, so it is true only between reaching the
     * end and the next seek or start.
     */
    private boolean videoAtEnd;
    /**
     * The outside completion listener is kept here because init registers this view with the
     * superclass, and the overridden setter only stores the listener.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;
    /**
     * The weak references mean these helpers can be collected while the view lives, so each use
     * first checks both the reference and its target for null.
     */
    private WeakReference<VideoReadyCallback> videoReadyCallbackRef;
    private WeakReference<VideoPlayerControlHandler> controlHandlerRef;
    private WeakReference<ReportVideoCallback> reportVideoCallbackRef;
    /**
     * When true, enable/disable of controls does nothing, and setVideoPath chooses the inline or
     * ad-playing control types.
     */
    private boolean isDetailsActivity;

    public void setIsDetailsActivity(boolean isDetailsActivity) {
        this.isDetailsActivity = isDetailsActivity;
    }

    private String contentVideoPath;
    /**
     * Set true by setVideoPath when the path equals contentVideoPath; only
     * setIsPlayingContentVideo can set it back to false.
     */
    private boolean playingContentVideo;

    public void setContentVideoPath(String contentVideoPath) {
        this.contentVideoPath = contentVideoPath;
    }

    public boolean isPlayingContentVideo(){
        return playingContentVideo;
    }

    public void setIsPlayingContentVideo(boolean isPlayingContentVideo){
        this.playingContentVideo = isPlayingContentVideo;
    }

    private WeakReference<VideoProgressBarVisibilityCallback> progressBarCallbackRef;

    interface VideoPlayerViewSeekListener{
        void onSeek(int currentPosition, int targetMsec, boolean triggeredByCall);
    }
    
    interface VideoPlayerViewListener{
        void onStart(boolean triggeredByUser);
        void onPause();
    }

    interface VideoReadyCallback{
        void onVideoReadyCallback();
    }

    public VideoPlayerView(Context context) {
        super(context);
        init();
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        mPlaybackState = PlaybackState.STOPPED;
        // The superclass setter is called directly because this class's own override would only
        // store the listener and never register it.
        super.setOnCompletionListener(this);
    }

    public void setStateListener(VideoPlayerViewListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setSeekListener(VideoPlayerViewSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        this.onCompletionListener = l;
    }

    @Override
    public void start() {
        // Counts as user-triggered, and the ready callback fires only after playback has begun.
        start(true);
        VideoReadyCallback videoReadyCallback = getVideoReadyCallback();

        if(videoReadyCallback != null) {
            videoReadyCallback.onVideoReadyCallback();
        }
    }

    public void start(boolean triggeredByUser){

        // The rewind passes triggeredByCall true, so seekTo's auto-start branch does not call back
        // into start().
        if(videoAtEnd){
            seekTo(0,true);
            videoAtEnd = false;
        }

        super.start();

        if(stateListener != null){
            stateListener.onStart(triggeredByUser);
        }

        // Example: STOPPED then start gives onPlay, PAUSED then start gives onResume, and a start
        // while already PLAYING notifies no callback.
        PlaybackState oldPlaybackState = mPlaybackState;
        mPlaybackState = PlaybackState.PLAYING;

        switch(oldPlaybackState) {
            case STOPPED:
                videoAdPlayerCallbackOnPlay();
                break;

            case PAUSED:
                videoAdPlayerCallbackOnResume();
                break;

            default:
                break;
        }


    }

    @Override
    public void play() {
        start();
    }


    @Override
    public void pause() {
        super.pause();

        if(stateListener != null){
            stateListener.onPause();
        }

        // Only PLAYING moves to PAUSED, so a pause while stopped keeps STOPPED and the next start
        // reports onPlay; onPause callbacks fire either way.
        if(mPlaybackState == PlaybackState.PLAYING){
            mPlaybackState = PlaybackState.PAUSED;
        }

        videoAdPlayerCallbackOnPause();
    }

    public void seekTo(int msec, boolean triggeredByCall){


        // Both values are read before the seek, because the seek and the flag reset change them.
        boolean isPlaying = isPlaying();
        boolean wasVideoAtEnd = videoAtEnd;

        videoAtEnd = false;

        if(seekListener != null){
            // The listener gets the position before the seek together with the target.
            seekListener.onSeek(getCurrentPosition(), msec, triggeredByCall);
        }

        super.seekTo(msec);

        // A seek through seekTo(int) on a finished, stopped video resumes it. For example,
        // scrubbing to 5000 after completion calls start(), and since videoAtEnd is already false
        // it plays from 5000 rather than rewinding.
        if(wasVideoAtEnd && !triggeredByCall && !isPlaying){
            start();
        }
    }

    @Override
    public void seekTo(int msec) {
        seekTo(msec, false);
    }

    @Override
    public void disablePlaybackControls() {
        // In the details activity the controls are left in whatever state they already have.
        if(!isDetailsActivity) {
            VideoPlayerControlHandler videoControlHandler = getVideoControlHandler();

            if (videoControlHandler != null) {
                videoControlHandler.setEnabled(false);
            }
        }
    }

    @Override
    public void enablePlaybackControls() {
        if(!isDetailsActivity) {
            VideoPlayerControlHandler videoControlHandler = getVideoControlHandler();

            if (videoControlHandler != null) {
                videoControlHandler.setEnabled(true);
            }
        }
    }

    /**
     * Callbacks are notified in the order they were added; adding one twice notifies it twice, and
     * remove drops one occurrence.
     */
    private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>(1);

    @Override
    public void addPlayerCallback(PlayerCallback playerCallback) {
        mVideoPlayerCallbacks.add(playerCallback);
    }

    @Override
    public void removePlayerCallback(PlayerCallback playerCallback) {
        mVideoPlayerCallbacks.remove(playerCallback);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Set before the listener runs, so the listener already sees the ended state.
        videoAtEnd = true;

        if(onCompletionListener != null){
            onCompletionListener.onCompletion(mp);
        }

        // The state reset and onCompleted happen whether or not a completion listener has been set.
        mPlaybackState = PlaybackState.STOPPED;
        videoAdPlayerCallbackOnCompleted();
    }
    /**
     * Each notifier loops over the list directly, so a callback must not add or remove callbacks
     * while it is being notified, or the for-each loop throws ConcurrentModificationException.
     */
    public void videoAdPlayerCallbackOnPlay() {
        for (final PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onPlay();
        }
    }

    public void videoAdPlayerCallbackOnPause() {
        for (final PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onPause();
        }
    }

    public void videoAdPlayerCallbackOnResume() {
        for (final PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onResume();
        }
    }

    public void videoAdPlayerCallbackOnCompleted() {
        for (final PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onCompleted();
        }
    }

    public void videoAdPlayerCallbackOnError() {
        for (final PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onError();
        }
    }

    public void setReportVideoCallback(ReportVideoCallback callback){
        this.reportVideoCallbackRef = new WeakReference<ReportVideoCallback>(callback);
    }

    public void setVideoReadyCallback(VideoReadyCallback callback){
        videoReadyCallbackRef = new WeakReference<VideoReadyCallback>(callback);
    }

    /**
     * Returns null when no callback was set or it has been collected.
     */
    private VideoReadyCallback getVideoReadyCallback(){

        VideoReadyCallback callback = null;

        if(videoReadyCallbackRef != null &&videoReadyCallbackRef.get() != null){
            callback = videoReadyCallbackRef.get();
        }

        return callback;
    }

    private VideoPlayerControlHandler getVideoControlHandler(){

        VideoPlayerControlHandler handler = null;

        if(controlHandlerRef != null && controlHandlerRef.get() != null){
            handler = controlHandlerRef.get();
        }

        return handler;
    }

    public void setVideoPlayerControlHandler(VideoPlayerControlHandler handler){
        controlHandlerRef = new WeakReference<VideoPlayerControlHandler>(handler);
    }

    @Override
    public void setVideoPath(String path) {

        // Outside the details activity, controls are disabled and switched to mixed-media before
        // loading; the progress indicator is then shown.
        VideoPlayerControlHandler videoControlHandler = getVideoControlHandler();

        if(videoControlHandler != null && !isDetailsActivity) {
            videoControlHandler.setEnabled(false);
            videoControlHandler.showControls(VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
        }

        VideoProgressBarVisibilityCallback progressBarCallback = getProgressBarCallback();

        if(progressBarCallback != null){
            progressBarCallback.onShowProgress();
        }

        // A null path throws here. A null contentVideoPath makes every path count as a preroll ad.
        if(path.equals(contentVideoPath)){
            if(reportVideoCallbackRef != null && reportVideoCallbackRef.get() != null) {
                reportVideoCallbackRef.get().onVideoPlay(PageviewHandler.VideoAction.VIDEO_START);
            }

            playingContentVideo = true;

            if(videoControlHandler != null && isDetailsActivity){
                // The guard requires isDetailsActivity, so this always shows TYPE_INLINED.
                videoControlHandler.showControls(isDetailsActivity ? VideoPlayerControlHandler.ControlsType.TYPE_INLINED : VideoPlayerControlHandler.ControlsType.TYPE_MIXED_MEDIA);
            }

        }else{
            // Any path other than the content path is reported as a preroll ad start.
            if(reportVideoCallbackRef != null && reportVideoCallbackRef.get() != null) {
                reportVideoCallbackRef.get().onVideoPlay(PageviewHandler.VideoAction.PREROLL_AD_START);
            }

            if(videoControlHandler != null && isDetailsActivity){
                videoControlHandler.showControls(VideoPlayerControlHandler.ControlsType.TYPE_AD_PLAYING);
            }
        }

        // Controls are hidden last in every case, just before the path goes to the VideoView.
        if(videoControlHandler != null) {
            videoControlHandler.hide();
        }

        super.setVideoPath(path);
    }


    public void setProgressBarCallback(VideoProgressBarVisibilityCallback callback){
        this.progressBarCallbackRef = new WeakReference<VideoProgressBarVisibilityCallback>(callback);
    }

    /**
     * Returns null when unset or collected.
     */
    public VideoProgressBarVisibilityCallback getProgressBarCallback(){

        VideoProgressBarVisibilityCallback callback = null;

        if(progressBarCallbackRef != null && progressBarCallbackRef.get() != null){
            callback = progressBarCallbackRef.get();
        }

        return callback;
    }


}
