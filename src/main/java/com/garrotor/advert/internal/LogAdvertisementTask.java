/*
 * An AsyncTask for admin ad logging. onPreExecute runs on the main thread and draws the window's
 * root view into a bitmap, with the feedback button hidden. doInBackground writes ad_info.txt and,
 * if a bitmap exists, ad_screenshot.png into files/adlog. onPostExecute reports the result to the
 * listener. The screenshot field carries the bitmap from the first step to the second. AsyncTask
 * runs onPreExecute before doInBackground, so the write sees the drawn bitmap.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Admin ad logging: takes a screenshot of the screen showing the ad (without the feedback
 * button) and writes it, with the feedback text and the ad's size, to the log directory that
 * the feedback mail attaches.
 */
public class LogAdvertisementTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnScreenshotTaskListener {
        void onScreenshotStarted();

        void onScreenshotTaskComplete(boolean result);
    }

    private final Activity activity;
    private final OnScreenshotTaskListener listener;
    private final Button feedbackButton;
    private final String body;
    private final String size;
    private Bitmap screenshot;

    public LogAdvertisementTask(Activity activity, OnScreenshotTaskListener listener, Button feedbackButton, String body, AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean fullscreen) {
        this.activity = activity;
        this.listener = listener;
        this.feedbackButton = feedbackButton;
        this.body = body;
        // Only the size matching the fullscreen flag is used, for example "fullscreen " followed
        // by its request value.
        this.size = fullscreen ? "fullscreen " + fullscreenAdSize.getAdRequestValue() : adSize.getAdRequestValue();
    }

    public static String getFilesDir(Context context) {
        // The directory sits under the app's private files directory, so no storage permission is
        // needed.
        return new File(context.getFilesDir(), "adlog").getPath();
    }

    /**
     * The screenshot is drawn here, on the main thread.
     */
    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onScreenshotStarted();
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // A root view that has not been laid out yet gives no screenshot. Only the text file is
        // then written.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        // The original visibility is saved so it can be restored right after drawing. GONE is a
        // placeholder when there is no button.
        int buttonVisibility = feedbackButton != null ? feedbackButton.getVisibility() : View.GONE;
        if (feedbackButton != null) {
            // INVISIBLE keeps the layout unchanged, so the screenshot matches the screen except
            // for the button.
            feedbackButton.setVisibility(View.INVISIBLE);
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 screen needs about 8.3 MB.
        screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        if (feedbackButton != null) {
            feedbackButton.setVisibility(buttonVisibility);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File dir = new File(getFilesDir(activity));
        // The result of mkdirs is ignored. If the directory is missing, the FileOutputStream below
        // throws and the task returns false.
        dir.mkdirs();
        try {
            // Each run overwrites the previous log files.
            OutputStream out = new FileOutputStream(new File(dir, "ad_info.txt"));
            try {
                // A null body is written as an empty string after the size line.
                out.write(("Ad size: " + size + "\n" + (body == null ? "" : body)).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (screenshot != null) {
                out = new FileOutputStream(new File(dir, "ad_screenshot.png"));
                try {
                    // PNG is lossless, so the quality value 100 has no effect.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            }
            // Returns true even when no screenshot was taken.
            return true;
        } catch (IOException e) {
            Logger.logDebug("Ad log failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onScreenshotTaskComplete(result);
        }
    }
}
