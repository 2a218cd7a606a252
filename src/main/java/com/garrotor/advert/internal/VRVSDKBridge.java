/*
 * Registers itself as the page's "vrvsdk" object and routes the web view's download starts to
 * handleDownload. Page calls arrive on a WebView background thread, so work that touches views or
 * starts activities is posted to the main thread. Results return through callJs, which builds a
 * call string and evaluates it on the main thread unless the ad view has been detached. Scroll
 * subscriptions are a set of callback names shared between the page's thread and onScrollData's
 * caller under one lock. initJavascriptInterface must run before the page can reach any of these
 * methods.
 */
package com.garrotor.advert.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VRVSDKJavascriptInterface;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The SDK's own JavaScript object (window.vrvsdk) beside mraid: scroll data of the app's scrolling
 * view for subscribed creatives, local notifications, sharing, app checks, transparency and
 * downloads. Results go back to the page by calling the named JavaScript callback.
 */
public class VRVSDKBridge implements VRVSDKJavascriptInterface {
    /**
     * Channel for local notifications on Android 8.0 and later, where a channel is required.
     */
    private static final String CHANNEL_ID = "verve_ads";
    private final AdView adView;
    private final AdWebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept and a repeated name is stored once, so each subscriber gets each
     * event once, in the order it subscribed.
     */
    private final Set<String> scrollCallbacks = new LinkedHashSet<String>();
    /**
     * Once set it is never cleared, so every later callJs run skips evaluation.
     */
    private boolean detached;

    public VRVSDKBridge(AdView adView, AdWebView webView) {
        this.adView = adView;
        this.webView = webView;
    }

    public void initJavascriptInterface(AdWebView view) {
        view.addJavascriptInterface(this, "vrvsdk");
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The listener's long length is passed on as text.
                handleDownload(url, userAgent, contentDisposition, mimetype, String.valueOf(contentLength));
            }
        });
    }

    public void onAdViewDetached() {
        // Set before clearing, so callbacks already queued are also dropped when they run.
        detached = true;
        synchronized (scrollCallbacks) {
            scrollCallbacks.clear();
        }
    }

    /**
     * The app's scrolling view (size, scroll offset in pixels) turned into the event's two
     * arguments: the pixel values, and the offset as a share of the view's size.
     */
    public void onScrollData(Point containerSize, Point scrollData) {
        // Example: size (1000, 2000) and scroll (250, 500) give
        // {"width":1000,"height":2000,"x":250,"y":500} and {"x":0.2500,"y":0.2500}; Locale.US
        // keeps a dot as the decimal separator, so the text stays valid JSON.
        String attributed = String.format(Locale.US, "{\"width\":%d,\"height\":%d,\"x\":%d,\"y\":%d}",
                containerSize.x, containerSize.y, scrollData.x, scrollData.y);
        String normalized = String.format(Locale.US, "{\"x\":%.4f,\"y\":%.4f}",
                containerSize.x > 0 ? (float) scrollData.x / containerSize.x : 0f,
                containerSize.y > 0 ? (float) scrollData.y / containerSize.y : 0f);
        sendScrollDataEvent(attributed, normalized);
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String attributed, String normalized) {
        String[] callbacks;
        // The names are copied under the lock and called outside it, so subscribing during the
        // loop cannot disturb the iteration.
        synchronized (scrollCallbacks) {
            callbacks = scrollCallbacks.toArray(new String[0]);
        }
        for (String callback : callbacks) {
            // Both arguments are strings, so the callback receives JSON text, not objects.
            callJs(callback, attributed, normalized);
        }
    }

    @Override
    @JavascriptInterface
    public void onSubscribeScrollDataListener(String callbackURL) {
        synchronized (scrollCallbacks) {
            // Adding a name that is already present changes nothing.
            scrollCallbacks.add(callbackURL);
        }
    }

    @Override
    @JavascriptInterface
    public void onUnsubscribeScrollDataListener(String callbackURL) {
        synchronized (scrollCallbacks) {
            scrollCallbacks.remove(callbackURL);
        }
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String ad_aeid, String title, String msg) {
        // The application context keeps the notification independent of any activity.
        Context context = adView.getContext().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel keeps the same id on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Falls back to a system icon when the app declares none.
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(msg).setAutoCancel(true);
        // The notification is posted at once; a second one with the same ad_aeid replaces the
        // first, as the id is always 0.
        manager.notify(ad_aeid, 0, builder.build());
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(final String t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The value is read on the main thread, then callJs posts the result once more.
                callJs(t, adView.getMediaPlaybackRequiresUserAction());
            }
        });
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String active) {
        // Only "true", in any case, acts; any other text does nothing, and nothing here makes the
        // background opaque again.
        if (Boolean.parseBoolean(active)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adView.setBackgroundTransparent();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void canOpen(String appUrl, String callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        // The callback gets an unquoted true or false, true when some installed activity handles
        // the URL.
        callJs(callback, intent.resolveActivity(adView.getContext().getPackageManager()) != null);
    }

    @Override
    @JavascriptInterface
    public void share(final String subject, final String body, final String link, final String pictureUrl, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runShareIntent(subject, body, link, pictureUrl, message);
            }
        });
    }

    @Override
    public void runShareIntent(String subject, String body, String link, String pictureUrl, String message) {
        StringBuilder text = new StringBuilder(body == null ? "" : body);
        // Example: body "Hi", link "L" and no picture give "Hi\nL"; with an empty body no leading
        // newline is added.
        for (String part : new String[] { link, pictureUrl }) {
            if (part != null && part.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text.toString());
        // The message is the chooser's title; NEW_TASK is needed because the view's context need
        // not be an Activity.
        Intent chooser = Intent.createChooser(intent, message);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adView.getContext().startActivity(chooser);
        // The ad view is told the user is leaving the app.
        adView.onLeaveApplication();
    }

    /**
     * A file the ad links to is handed to an app that views its type.
     */
    @Override
    public void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, String contentLength) {
        Logger.logDebug("Ad download " + url + " (" + mimetype + ", " + contentLength + " bytes)");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can view the type, nothing is started and the download is dropped.
        if (intent.resolveActivity(adView.getContext().getPackageManager()) != null) {
            adView.getContext().startActivity(intent);
            adView.onLeaveApplication();
        }
    }

    /**
     * Calls the page's function callback(args...) on the main thread.
     */
    private void callJs(String callback, Object... args) {
        // A null or empty callback name sends nothing.
        if (callback == null || callback.length() == 0) {
            return;
        }
        final StringBuilder js = new StringBuilder(callback).append('(');
        for (int i = 0; i < args.length; i++) {
            // Example: ("cb", "a\"b", true) gives cb("a\"b",true); strings are escaped by
            // JSONObject.quote, other values use String.valueOf, so null becomes null.
            js.append(i > 0 ? "," : "").append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        js.append(");");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is queued.
                if (!detached) {
                    webView.evaluateJavascript(js.toString(), null);
                }
            }
        });
    }
}
