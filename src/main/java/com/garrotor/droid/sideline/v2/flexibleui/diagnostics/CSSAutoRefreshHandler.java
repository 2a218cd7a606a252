/*
 * Fetches CSS text over HTTP on one background thread and reports each result on the main thread.
 * startAutoRefresh uses a main-thread Handler to repeat downloads; refresh downloads once. Each
 * download carries the generation it started in, and its result is dropped when generation has
 * since changed through a new start or a cancel. The executor runs one download at a time, so
 * downloads queue in the order requested.
 */
package com.garrotor.droid.sideline.v2.flexibleui.diagnostics;

import android.os.Handler;
import android.os.Looper;

import com.garrotor.droid.sideline.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads CSS for diagnostics, once or every N seconds. The callbacks run on the main thread.
 */
public class CSSAutoRefreshHandler {

    public interface CssStreamCallback {
        void onSuccess(String css);

        void onError();

        void onCancel();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Bumped on every start and cancel, so that downloads of an earlier run report nothing. */
    private int generation;
    private boolean autoRefreshInProgress;
    private CssStreamCallback autoRefreshCallback;

    /**
     * Downloads now, then every delay seconds until cancelAutoRefresh. A running auto refresh is
     * replaced.
     */
    public void startAutoRefresh(final String url, final int delay, final CssStreamCallback callback) {
        // The generation number is captured so the repeating runnable and its downloads can tell
        // later that they were replaced.
        final int run = ++generation;
        autoRefreshInProgress = true;
        autoRefreshCallback = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A newer start or a cancel has changed generation, so this runnable neither
                // downloads nor schedules itself again.
                if (run == generation) {
                    download(url, run, callback);
                    // The delay is at least one second: 5 gives 5000 ms, 0 or less gives 1000 ms.
                    // The next download is scheduled when this one starts, not when it ends.
                    mainHandler.postDelayed(this, Math.max(1, delay) * 1000L);
                }
            }
        });
    }

    public void refresh(String url, CssStreamCallback callback) {
        // The one-off download takes the current generation, so a start or cancel before it
        // finishes drops its result as well.
        download(url, generation, callback);
    }

    /**
     * Stops the auto refresh; its callback gets onCancel.
     */
    public void cancelAutoRefresh() {
        generation++;
        // Removes every pending runnable on this handler, including the next repeat and results
        // already posted but not yet delivered.
        mainHandler.removeCallbacksAndMessages(null);
        if (autoRefreshInProgress) {
            autoRefreshInProgress = false;
            // onCancel goes only to the auto refresh callback, and only when an auto refresh was
            // running.
            autoRefreshCallback.onCancel();
        }
    }

    public boolean isAutoRefreshInProgress() {
        return autoRefreshInProgress;
    }

    private void download(final String url, final int run, final CssStreamCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String css = null;
                try {
                    css = fetch(url);
                } catch (IOException | RuntimeException e) {
                    Logger.logDebug("CSS download failed: " + url + " " + e);
                }
                final String result = css;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (run != generation) {
                            return;
                        }
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read give up after 15 seconds, which surfaces as an IOException and
        // then onError.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 is turned into an IOException, so it also ends in onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
