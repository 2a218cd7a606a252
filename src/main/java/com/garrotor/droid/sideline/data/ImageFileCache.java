/*
 * Stores downloaded images as files in a FileCache, keyed by a hash of the URL, and decodes them
 * into Drawables limited to a requested size. Both put and get first read only the image bounds to
 * choose a power-of-two sample factor, then decode the file; an OutOfMemoryError doubles the
 * factor and retries up to retryCount times. A positive width or height then scales and crops the
 * bitmap to that box, while zero or less on both keeps the sampled size. Thread interruption is
 * checked between steps, so a cancelled load can return null.
 */
package com.garrotor.droid.sideline.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.garrotor.droid.sideline.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import si.garratia.inuit.android.io.IOUtil;
import si.garratia.inuit.android.ui.Utils;

public class ImageFileCache {
    private final int retryCount;
    private FileCache fileCache;
    private Resources resources;

    public ImageFileCache(FileCache fileCache, Resources resources, int retryCount) {
        this.fileCache = fileCache;
        this.resources = resources;
        this.retryCount = retryCount;
    }

    /**
     * Returns null when FileCache could not store the stream; unlike get, decoding errors
     * propagate to the caller.
     */
    public Drawable put(String url, int maxWidth, int maxHeight, InputStream inputStream) throws IOException {
        String fileName = Utils.createHash(url);
        File imageFile = fileCache.put(fileName, inputStream);
        if (imageFile == null) {
            return null;
        }
        int sampleFactor = calculateInSampleSize(imageFile, maxWidth, maxHeight);
        return loadImage(imageFile, maxWidth, maxHeight, sampleFactor);
    }

    public Drawable get(String url) throws IOException {
        // Passing -1 on both sides turns off sampling and thumbnail scaling, so the image loads at
        // full size.
        return get(url, -1, -1);
    }

    public Drawable get(String url, int maxWidth, int maxHeight) throws IOException {
        Drawable ret = null;
        String fileName = Utils.createHash(url);
        File imageFile = fileCache.getFile(fileName);
        // getFile only builds the path, so the file's existence decides whether this is a cache
        // hit.
        if (imageFile != null && imageFile.exists()) {
            int sampleFactor = 1;
            try {
                // If reading the bounds fails, the image is still decoded, at full resolution.
                sampleFactor = calculateInSampleSize(imageFile, maxWidth, maxHeight);
            } catch (IOException e) {
            }
            // Thread.interrupted also clears the interrupt flag when it reports it.
            if(!Thread.interrupted()) {
                try {
                    ret = loadImage(imageFile, maxWidth, maxHeight, sampleFactor);
                } catch (IllegalArgumentException iae) {
                    // Bad image in cache, remove it
                    fileCache.remove(fileName);
                    Logger.logWarning("ImageFileCache - Invalid image in cache:" + url, iae);
                }
            }
        }
        return ret;
    }

    /**
     * For example, a 4000x3000 image with max 800x600: factor 2 gives 2000x1500, which still fits
     * the test, so 4 is tried; 4 gives 1000x750, which still fits, so 8 is tried; 8 gives 500,
     * below 800, so the loop stops and returns 4.
     */
    private int calculateInSampleSize(File imageFile, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream fis = new FileInputStream(imageFile);
        BitmapFactory.decodeStream(fis, null, options);
        IOUtil.close(fis);
        int ret = 1;
        if (maxWidth > 0 || maxHeight > 0) {
            // A bound of zero or less makes its half of the test always true, so only the other
            // bound limits sampling.
            while (options.outWidth / ret / 2 >= maxWidth && options.outHeight / ret / 2 >= maxHeight) {
                ret *= 2;
            }
        }
        return ret;
    }

    private Drawable loadImage(File imageFile, int maxWidth, int maxHeight, int initialSampleFactor) throws IOException {
        return loadImage(imageFile, maxWidth, maxHeight, initialSampleFactor, 0);
    }

    /**
     * retry counts up from 0; with retryCount 2 and a starting factor of 4, the factors 4, 8 and
     * 16 are tried before the error is rethrown.
     */
    private Drawable loadImage(File imageFile, int maxWidth, int maxHeight, int sampleFactor, int retry) throws IOException {
        Drawable ret;
        try {
            ret = createDrawable(imageFile, maxWidth, maxHeight, sampleFactor);
        } catch (OutOfMemoryError e) {
            // Image too big to be loaded into memory try reduce sample set size and load again
            if (retry < retryCount && !Thread.interrupted()) {
                Logger.logWarning("ImageLoader - Could not load image into memory with inSampleSize " + sampleFactor + ", retrying:" + retry, e);
                ret = loadImage(imageFile, maxWidth, maxHeight, sampleFactor * 2, retry + 1);
            } else {
                throw e;
            }
        }
        return ret;
    }

    private Drawable createDrawable(File imageFile, int maxWidth, int maxHeight, int sampleFactor) throws IOException {
        Drawable ret;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleFactor;
        FileInputStream fis = new FileInputStream(imageFile);
        Bitmap img;
        try {
            img = BitmapFactory.decodeStream(fis, null, options);
            if (null == img) {
                // Factory returns null for invalid stream data
                throw new IllegalArgumentException("Not a valid image stream");
            }
        } finally {
            IOUtil.close(fis);
        }

        if (maxWidth > 0 || maxHeight > 0) {
            // After decoding, outWidth and outHeight hold the sampled size, so the ratio matches
            // the decoded bitmap.
            double imageRatio = (double) options.outWidth / (double) options.outHeight;
            if (maxWidth <= 0) {
                // For example, a decoded 1000x750 image with maxHeight 300 and maxWidth -1 has
                // ratio 1.333, which gives maxWidth 400.
                maxWidth = (int) (maxHeight * imageRatio);
            }
            if (maxHeight <= 0) {
                maxHeight = (int) (maxWidth / imageRatio);
            }
            // Stop here if image decoding has been interrupted
            if(Thread.interrupted()) {
                Logger.logWarning("ImageFileCache - image decoding interruppted - " + imageFile.getName());
                return null;
            }
            // extractThumbnail scales and center-crops to exactly maxWidth by maxHeight, and
            // recycles the decoded bitmap.
            img = ThumbnailUtils.extractThumbnail(img, maxWidth, maxHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        if (null == img) {
            Logger.logWarning("ImageFileCache - Could not decode image");
            ret = null;
        } else {
            ret = new BitmapDrawable(resources, img);
        }
        return ret;
    }
}
