/*
 * Carries a video's title and URL between components as a Parcelable, writing and reading the two
 * strings in the same order. isLiveStream decides from the URL's path alone.
 */
package com.garrotor.droid.sideline.v2.videoplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the player plays: the video's title and URL. An HLS playlist (.m3u8) is a live stream.
 */
public class VideoPlayerParams implements Parcelable {

    private final String title;
    private final String videoUrl;

    public VideoPlayerParams(String title, String videoUrl) {
        this.title = title;
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isLiveStream() {
        // Only the path is tested, so a query string does not hide the extension:
        // "/live/index.M3U8?x=1" has path "/live/index.M3U8", which lowercases to end in ".m3u8"
        // and counts as live. A null URL or path gives false.
        String path = videoUrl == null ? null : Uri.parse(videoUrl).getPath();
        return path != null && path.toLowerCase().endsWith(".m3u8");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Writes title then URL; createFromParcel reads them back in that same order.
        dest.writeString(videoUrl);
    }

    public static final Creator<VideoPlayerParams> CREATOR = new Creator<VideoPlayerParams>() {
        @Override
        public VideoPlayerParams createFromParcel(Parcel in) {
            return new VideoPlayerParams(in.readString(), in.readString());
        }

        @Override
        public VideoPlayerParams[] newArray(int size) {
            return new VideoPlayerParams[size];
        }
    };
}
