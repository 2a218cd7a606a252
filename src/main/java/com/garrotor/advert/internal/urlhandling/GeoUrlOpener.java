/*
 * Takes only geo URLs, in any letter case, and opens them with a VIEW intent. Any other scheme, or
 * a failed start, returns false so that the next opener can try the URL.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens map locations.
 */
public class GeoUrlOpener extends UrlOpener {
    private final Context context;

    public GeoUrlOpener(Context context, UrlOpenerListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public boolean openUrl(String url) {
        return hasScheme(url, "geo") && startIntent(context, Intent.ACTION_VIEW, url);
    }
}
