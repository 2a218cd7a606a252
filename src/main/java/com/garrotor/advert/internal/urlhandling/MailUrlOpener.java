/*
 * Takes only mailto URLs, in any letter case, and hands them to a SENDTO intent. Any other scheme,
 * or a failed start, returns false so that the next opener can try the URL.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens mail addresses.
 */
public class MailUrlOpener extends UrlOpener {
    private final Context context;

    public MailUrlOpener(Context context, UrlOpenerListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public boolean openUrl(String url) {
        return hasScheme(url, "mailto") && startIntent(context, Intent.ACTION_SENDTO, url);
    }
}
