/*
 * Carries a media attachment's URL, thumbnail URL, MIME type and caption as mutable fields, and
 * moves them through an Android Parcel. writeToParcel writes the four strings in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.garrotor.capi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video attached to a content item.
 */
public class MediaItem implements Parcelable {

    private String url;
    private String thumbnailUrl;
    private String mediaType;
    private String caption;

    public MediaItem() {
    }

    /**
     * Must read in the order writeToParcel writes; because all four fields are strings, swapping
     * two reads would silently swap their values instead of failing.
     */
    protected MediaItem(Parcel in) {
        url = in.readString();
        thumbnailUrl = in.readString();
        mediaType = in.readString();
        caption = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(mediaType);
        dest.writeString(caption);
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the contents, so no flags are reported.
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** A MIME type, e.g. "image/jpeg" or "video/mp4". */
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
