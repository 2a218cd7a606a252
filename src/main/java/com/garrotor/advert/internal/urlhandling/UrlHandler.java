package com.garrotor.advert.internal.urlhandling;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a URL to its openers in the order they were added, until one takes it.
 */
public class UrlHandler {
    private final List<UrlOpener> openers = new ArrayList<UrlOpener>();

    public void addUrlOpener(UrlOpener opener) {
        openers.add(opener);
    }

    public boolean handleUrl(String url) {
        for (UrlOpener opener : openers) {
            if (opener.openUrl(url)) {
                return true;
            }
        }
        return false;
    }
}
