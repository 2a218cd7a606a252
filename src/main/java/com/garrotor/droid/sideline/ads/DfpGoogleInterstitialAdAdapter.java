/*
 * Loads one Google Mobile Ads interstitial per loadInterstitialAd call, tells the chain's listener
 * whether it is ready or failed, and shows it when showInterstitialAd is called. The field
 * interstitialAd marks the current request: each callback compares its own ad with it, so after
 * destroy clears it or a later load replaces it, callbacks of the older ad are ignored.
 */
package com.garrotor.droid.sideline.ads;

import android.app.Activity;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The Google DFP network of the interstitial chain: a Google Mobile Ads interstitial of the
 * account's ad unit.
 */
public class DfpGoogleInterstitialAdAdapter implements MediationInterstitialAdAdapter {

    private final String adUnitId;

    /**
     * The ad of the latest load; null after destroy, which turns showInterstitialAd into a no-op.
     */
    private InterstitialAd interstitialAd;

    public DfpGoogleInterstitialAdAdapter(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdListener listener, Activity activity, FullscreenAdSize adSize,
                                   DisplayBlock displayBlock) {
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd == ad) {
                    listener.onAdReady(DfpGoogleInterstitialAdAdapter.this);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (interstitialAd == ad) {
                    listener.onAdFailed();
                }
            }
        });
        // Assigned before loadAd starts the request, so this ad's callbacks pass the identity
        // check.
        interstitialAd = ad;
        ad.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showInterstitialAd() {
        // isLoaded covers a show called before the ad arrived or after it failed; then nothing is
        // shown.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void destroy() {
        interstitialAd = null;
    }
}
