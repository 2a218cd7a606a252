/*
 * Builds a video screen from its arguments: a VideoPlayerView driven by a
 * VideoPlayerControlHandler, with this fragment as the media player's prepared, error and
 * completion listener and as the progress callback. Playback starts in onPrepared, which also
 * enables and shows the controls and records the video size. On a player error a non-fallback
 * fragment asks its NativePlayerFallback to swap players, while a fallback fragment, or one with
 * no fallback or host of the right type, shows the failed-video options. The play position is
 * saved across recreation and restored with a seek.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.v2.VerveFragmentActivity;
import com.garrotor.droid.sideline.v2.VerveUtils;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

/**
 * Plays the params' video in a VideoPlayerView with the overlay controls of
 * VideoPlayerControlHandler. When the regular player fails, the host is asked to swap in the
 * fallback player; when that fails too, the user gets the other options.
 */
public class VideoPlayerFragment extends VerveFragment implements VideoPlayerControlHandler.VideoControlCallback,
        VideoProgressBarVisibilityCallback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    public interface NativePlayerFallback {
        void onNativePlayerFallback(VerveFragmentActivity activity);
    }

    private static final String ARG_PARAMS = "VideoPlayerFragment.params";
    private static final String ARG_DETAILS = "VideoPlayerFragment.isDetailsActivity";
    private static final String ARG_FALLBACK = "VideoPlayerFragment.fallback";
    private static final String ARG_LIMITED_AD_TRACKING = "VideoPlayerFragment.limitedAdTracking";
    /**
     * Holds the playback position in milliseconds across recreation.
     */
    private static final String STATE_POSITION = "VideoPlayerFragment.position";

    private VideoPlayerParams params;
    private boolean fallback;
    private boolean limitedAdTracking;
    private NativePlayerFallback nativePlayerFallback;

    private VideoPlayerView videoView;
    private VideoPlayerControlHandler controlHandler;
    private View progress;
    /**
     * Zero until onPrepared reports the media's dimensions.
     */
    private final Point videoSize = new Point(0, 0);

    public static VideoPlayerFragment getFragment(VideoPlayerParams params, boolean isDetailsActivity, boolean fallback,
            boolean limitedAdTracking) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAMS, params);
        args.putBoolean(ARG_DETAILS, isDetailsActivity);
        args.putBoolean(ARG_FALLBACK, fallback);
        args.putBoolean(ARG_LIMITED_AD_TRACKING, limitedAdTracking);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setNativePlayerFallback(NativePlayerFallback nativePlayerFallback) {
        this.nativePlayerFallback = nativePlayerFallback;
    }

    public boolean isLimitedAdTracking() {
        return limitedAdTracking;
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, not in onCreate, so the fields are set again on each view
        // creation; getFragment must have supplied them.
        Bundle args = getArguments();
        params = args.getParcelable(ARG_PARAMS);
        fallback = args.getBoolean(ARG_FALLBACK);
        limitedAdTracking = args.getBoolean(ARG_LIMITED_AD_TRACKING);

        View view = inflater.inflate(R.layout.video_player_fragment, container, false);
        progress = view.findViewById(R.id.video_progress);
        videoView = (VideoPlayerView) view.findViewById(R.id.video_view);
        // The fallback flag is passed on to the controls as well.
        controlHandler = new VideoPlayerControlHandler(view.findViewById(R.id.video_controls), null, this, fallback);
        controlHandler.setPlayerControl(videoView);
        videoView.setIsDetailsActivity(args.getBoolean(ARG_DETAILS));
        videoView.setVideoPlayerControlHandler(controlHandler);
        videoView.setProgressBarCallback(this);
        // A player restored after rotation goes on from where it was, without a second start report.
        if (getActivity() instanceof ReportVideoCallback && savedInstanceState == null) {
            videoView.setReportVideoCallback((ReportVideoCallback) getActivity());
        }
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        // A tap on the video shows hidden controls; while they show, taps reach them.
        ((VideoPlayerContainer) view).setClickHandler(new VideoPlayerContainer.VideoPlayerContainerClickHandler() {
            @Override
            public boolean dispatchTouchEvent(MotionEvent motionEvent) {
                // Only a down event on hidden controls is consumed; returning false lets every
                // other event through to the controls.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !controlHandler.isShowing()) {
                    controlHandler.show();
                    return true;
                }
                return false;
            }
        });
        videoView.setContentVideoPath(params.getVideoUrl());
        // The same URL is given as both the content path and the playing path.
        videoView.setVideoPath(params.getVideoUrl());
        if (savedInstanceState != null) {
            // The seek is issued before preparation finishes, so playback resumes from the saved
            // position.
            videoView.seekTo(savedInstanceState.getInt(STATE_POSITION));
        }
        return view;
    }

    @Override
    public void onVPause() {
        super.onVPause();
        // Pauses only when playing, leaving a stopped or unprepared player untouched.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_POSITION, videoView.getCurrentPosition());
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        // The handler is null only if the view was never created, which also means there is no
        // video view to stop.
        if (controlHandler != null) {
            controlHandler.destroy();
            videoView.stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The listener may be called with a null player, in which case the size stays as it was.
        if (mp != null) {
            videoSize.set(mp.getVideoWidth(), mp.getVideoHeight());
        }
        onHideProgress();
        // Controls are enabled only once media is ready to play.
        controlHandler.setEnabled(true);
        videoView.start();
        controlHandler.show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        controlHandler.show();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onHideProgress();
        // Example: the first player fails with fallback false, so the host swaps in the fallback
        // player; if that one fails too, fallback is true and the options dialog appears.
        if (!fallback && nativePlayerFallback != null && getActivity() instanceof VerveFragmentActivity) {
            nativePlayerFallback.onNativePlayerFallback((VerveFragmentActivity) getActivity());
        } else {
            videoView.videoAdPlayerCallbackOnError();
            VerveUtils.showDialogVideoFailedOptions(params.getVideoUrl(), getActivity());
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onTogglePlay() {
        // The control handler starts or pauses its player control (the video view) itself.
    }

    @Override
    public void onCloseVideo() {
        getActivity().finish();
    }

    @Override
    public void toggleFullScreen() {
        // XOR flips the fullscreen bit in the current window flags, and the mask limits the change
        // to that bit, so each call toggles fullscreen.
        getActivity().getWindow().setFlags(getActivity().getWindow().getAttributes().flags
                ^ WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onShowProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideProgress() {
        progress.setVisibility(View.GONE);
    }

    public boolean isVideoPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public int getVideoCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    public int getVideoDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    public Point getVideoSize() {
        // A copy, so callers cannot change the stored size.
        return new Point(videoSize);
    }

    public Point getVideoViewSize() {
        // Before the view exists the size is 0 by 0.
        return videoView != null ? new Point(videoView.getWidth(), videoView.getHeight()) : new Point(0, 0);
    }
}
