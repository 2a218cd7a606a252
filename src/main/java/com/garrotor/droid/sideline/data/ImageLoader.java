/*
 * Loads images off the main thread. Each load first asks an ImageFileCache for a drawable at the
 * requested bounds. On a miss it downloads the URL and hands the stream to the cache's put, whose
 * result is returned. Work runs on a pool of two threads, and the outcome is always posted to the
 * main looper as exactly one listener callback. One shared instance, built from the application
 * context, owns the cache directory and the pool.
 */
package com.garrotor.droid.sideline.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.garratia.inuit.android.io.IOUtil;

/**
 * Loads images for the story lists: from the ImageFileCache when there, else downloads and
 * caches them. Results reach the ImageLoadListener on the main thread.
 */
public class ImageLoader {

    /**
     * Size limit given to the FileCache: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private static final long MAX_CACHE_BYTES = 20L * 1024 * 1024;

    private static ImageLoader instance;

    private final ImageFileCache imageFileCache;
    /**
     * At most two loads run at once; later calls wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // Cached files live in an "images" folder under the app's cache directory.
        File dir = new File(context.getCacheDir(), "images");
        imageFileCache = new ImageFileCache(new FileCache(dir, MAX_CACHE_BYTES), context.getResources(), 1);
    }

    public static synchronized ImageLoader getInstance(Context context) {
        // Synchronized, so two first calls build a single instance. The application context is
        // kept rather than the caller's context.
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void load(final String url, final int maxWidth, final int maxHeight, final ImageLoadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                Throwable failure = null;
                try {
                    drawable = imageFileCache.get(url, maxWidth, maxHeight);
                    // A cache hit skips the network; only a null result leads to a download.
                    if (drawable == null) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        InputStream in = null;
                        try {
                            in = connection.getInputStream();
                            drawable = imageFileCache.put(url, maxWidth, maxHeight, in);
                        } finally {
                            // The stream is closed and the connection released even when reading
                            // or caching throws.
                            IOUtil.close(in);
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final Drawable result = drawable;
                // A null drawable with no exception, such as a put that returned null, is still
                // reported as a failure. The listener therefore always gets either a drawable or
                // an error.
                final Throwable error = failure != null ? failure : (drawable == null ? new IllegalStateException("No image") : null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            listener.onImageLoaded(url, result);
                        } else {
                            listener.onImageLoadFailed(url, error);
                        }
                    }
                });
            }
        });
    }
}
