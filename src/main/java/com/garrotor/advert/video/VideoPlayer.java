package com.garrotor.advert.video;

/**
 * A host app's video player that the ad SDK can drive while a video ad plays.
 */
public interface VideoPlayer {

    interface PlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onCompleted();

        void onError();
    }

    void play();

    void pause();

    void disablePlaybackControls();

    void enablePlaybackControls();

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);
}
