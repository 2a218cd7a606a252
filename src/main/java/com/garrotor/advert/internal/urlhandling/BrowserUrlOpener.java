/*
 * Takes only http and https URLs, in any letter case, and opens them with a VIEW intent. Any other
 * scheme, or a failed start, returns false so that the next opener can try the URL.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens web pages (in the browser).
 */
public class BrowserUrlOpener extends UrlOpener {
    private final Context context;

    public BrowserUrlOpener(Context context, UrlOpenerListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public boolean openUrl(String url) {
        return hasScheme(url, "http", "https") && startIntent(context, Intent.ACTION_VIEW, url);
    }
}
