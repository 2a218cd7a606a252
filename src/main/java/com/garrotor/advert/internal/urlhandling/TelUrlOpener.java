/*
 * Takes only tel URLs, in any letter case, and opens the dialer with them through a DIAL intent.
 * Any other scheme, or a failed start, returns false so that the next opener can try the URL.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens phone numbers (in the dialer).
 */
public class TelUrlOpener extends UrlOpener {
    private final Context context;

    public TelUrlOpener(Context context, UrlOpenerListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public boolean openUrl(String url) {
        return hasScheme(url, "tel") && startIntent(context, Intent.ACTION_DIAL, url);
    }
}
