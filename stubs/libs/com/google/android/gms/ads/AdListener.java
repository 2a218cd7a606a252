/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener, play-services-ads), which
 * no registry serves: the callbacks of a banner or interstitial load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
