package com.garrotor.advert.internal.urlhandling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.internal.Logger;

/**
 * Opens one kind of ad click URL. openUrl returns false for a URL it does not take, so the next
 * opener of the UrlHandler gets it.
 */
public abstract class UrlOpener {

    public interface UrlOpenerListener {
        void onLeaveApplication();
    }

    private final UrlOpenerListener listener;

    public UrlOpener(UrlOpenerListener listener) {
        this.listener = listener;
    }

    public abstract boolean openUrl(String url);

    /**
     * Starts the intent for the URL and tells the listener the user leaves the app. False when no
     * app takes the intent.
     */
    protected boolean startIntent(Context context, String action, String url) {
        Intent intent = new Intent(action, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logWarning("No activity for " + url);
            return false;
        }
        if (listener != null) {
            listener.onLeaveApplication();
        }
        return true;
    }

    protected static boolean hasScheme(String url, String... schemes) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        for (String s : schemes) {
            if (s.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
}
