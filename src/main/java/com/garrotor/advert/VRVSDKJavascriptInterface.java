/*
 * Declares the bridge that ad page script can call inside a web view, covering scroll data, local
 * notifications, media playback, window transparency, app checks and sharing. Android exposes only
 * the methods marked @JavascriptInterface to JavaScript once an implementation is attached to a
 * WebView.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface VRVSDKJavascriptInterface {

    @JavascriptInterface
    public void sendScrollDataEvent(String attributed, String normalized);    
    @JavascriptInterface
    public void onSubscribeScrollDataListener(String callbackURL);
    @JavascriptInterface
    public void onUnsubscribeScrollDataListener(String callbackURL);
    @JavascriptInterface
    public void scheduleLocalNotification(String ad_aeid, String title, String msg);
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callback);

    @JavascriptInterface
    public void setWindowTransparent(String active);

    @JavascriptInterface
    public void canOpen(String appUrl, String callback);

    @JavascriptInterface
    public void share(String subject, String body, String link, String pictureUrl, String message);

    /**
     * This method and handleDownload lack the annotation, so Android does not expose them to page
     * script; they are reachable only from Java.
     */
    public void runShareIntent(final String subject, final String body, final String link, final String pictureUrl, final String message);

    public void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, String contentLength);

}
