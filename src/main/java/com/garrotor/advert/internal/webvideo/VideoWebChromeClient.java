/*
 * Holds at most one full-screen view at a time. onShowCustomView attaches the view to the decor
 * view of the activity and keeps its callback, and onHideCustomView detaches it and reports back
 * through that callback.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.AdWebView;

/**
 * Shows an ad's full-screen video (the web view's custom view) over the ad web view's activity,
 * and removes it when the video leaves full screen.
 */
public class VideoWebChromeClient extends WebChromeClient {
    private final AdWebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoWebChromeClient(AdWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Activity activity = webView.getActivityContext();
        // A second view while one is showing, or no activity to host it, is declined at once
        // through its own callback, so the web view does not treat it as shown.
        if (customView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        // Clearing the view and the callback lets a later onShowCustomView go ahead, and makes a
        // repeated hide return early.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
