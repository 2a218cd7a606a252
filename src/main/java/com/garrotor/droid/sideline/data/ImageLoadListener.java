/*
 * Callback pair reporting either a loaded image or the failure for a URL.
 */
package com.garrotor.droid.sideline.data;

import android.graphics.drawable.Drawable;

public interface ImageLoadListener {
    void onImageLoaded(String url, Drawable drawable);
    void onImageLoadFailed(String url, Throwable t);
}
