package com.garrotor.capi;

import java.util.List;

/**
 * Receives media lists and full-size image paths, on the main thread.
 */
public interface MediaListener {

    void onMediaRecieved(List<MediaItem> media);

    void onFullImagePathRecieved(String imagePath);

    void onMediaFailed(VerveError error);

    void onFullImagePathFailed(Exception e);
}
