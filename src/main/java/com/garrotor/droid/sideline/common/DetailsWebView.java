/*
 * A WebView with JavaScript turned on that can host an inline ad. initMiddleAdHandler builds a
 * MiddleAdDetailsHandler from the two offsets, makes it the size listener, and adds a
 * JSWebInterface whose image-size callback is posted to the view's thread before it reaches the
 * handler. After that call, each onSizeChanged is forwarded to the handler; before it, size
 * changes go to no listener. This class only stores the middle MRAID ad view, for callers.
 */
package com.garrotor.droid.sideline.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.garrotor.droid.sideline.v2.detailshandling.JSWebInterface;
import com.garrotor.droid.sideline.v2.detailshandling.MiddleAdDetailsHandler;

/**
 * The article's web view. With an inline ad it builds the MiddleAdDetailsHandler and lets the
 * page's position script reach it as window.JSWebInterface.
 */
public class DetailsWebView extends WebView {

    public interface DetailsWebViewSizeChangedForJS {
        void onDetailsWebViewSizeChanged(int w, int h, int oldW, int oldH);
    }

    private MiddleAdDetailsHandler middleAdHandler;
    private DetailsWebViewSizeChangedForJS sizeChangedListener;
    private View middleMraidAd;

    public DetailsWebView(Context context) {
        super(context);
        init();
    }

    public DetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("AddJavascriptInterface")
    public void initMiddleAdHandler(int offsetYToWebView, int offsetYToScrollView) {
        middleAdHandler = new MiddleAdDetailsHandler(this, offsetYToWebView, offsetYToScrollView);
        // The handler itself receives size changes. The field stays null until this call, so
        // onSizeChanged forwards nothing before it.
        sizeChangedListener = middleAdHandler;
        // The page calls in on the web view's own thread; the handler moves views, so it runs on the UI thread.
        addJavascriptInterface(new JSWebInterface(new JSWebInterface.OnImageSizeKnown() {
            @Override
            public void onImageSizeKnown(final String imgRectInJson) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        middleAdHandler.onImageSizeKnown(imgRectInJson);
                    }
                });
            }
        }), "JSWebInterface");
    }

    public MiddleAdDetailsHandler getMiddleAdHandler() {
        return middleAdHandler;
    }

    public View getMiddleMraidAd() {
        return middleMraidAd;
    }

    /**
     * Only stored; nothing here adds the view to the layout.
     */
    public void setMiddleMraidAd(View middleMraidAd) {
        this.middleMraidAd = middleMraidAd;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Null until initMiddleAdHandler has run, which is the case for web views without an
        // inline ad.
        if (sizeChangedListener != null) {
            sizeChangedListener.onDetailsWebViewSizeChanged(w, h, oldW, oldH);
        }
    }
}
