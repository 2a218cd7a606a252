/*
 * Takes sms and smsto URLs, in any letter case, and hands them to a SENDTO intent. Any other
 * scheme, or a failed start, returns false so that the next opener can try the URL.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;

/**
 * Opens text messages.
 */
public class SMSUrlOpener extends UrlOpener {
    private final Context context;

    public SMSUrlOpener(Context context, UrlOpenerListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public boolean openUrl(String url) {
        return hasScheme(url, "sms", "smsto") && startIntent(context, Intent.ACTION_SENDTO, url);
    }
}
