package com.garrotor.advert.internal;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The ad web view's client: once the page is loaded, the MRAID state becomes the one the
 * placement starts in, and the creative is told mraid is ready.
 */
public abstract class AdWebViewClient extends WebViewClient {
    private final MRAIDBridge bridge;

    public AdWebViewClient(MRAIDBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Handles an ad click; true when the SDK took it.
     */
    public abstract boolean overrideUrlLoading(WebView view, String url);

    public abstract MRAIDBridge.InternalState getMraidLoadedState();

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (bridge != null) {
            bridge.onPageLoaded(getMraidLoadedState());
        }
    }
}
