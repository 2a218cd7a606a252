/*
 * Loads an interstitial from the Verve ad server through the ad SDK, with the block's targeting
 * query, and tells the chain's listener whether it is ready or failed. An error or an empty answer
 * hands the response's or error's tracking parameters to the listener, while a request that throws
 * fails without them. The field interstitialAd identifies the current request: callbacks of any
 * other ad are dropped, and destroy frees the current ad and clears the field.
 */
package com.garrotor.droid.sideline.ads;

import android.app.Activity;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.InvokeHelper;

/**
 * The Verve network of the interstitial chain: the ad SDK's InterstitialAd asking the Verve ad
 * server. It is ready once the server returned an ad.
 */
public class VerveInterstitialAdAdapter implements MediationInterstitialAdAdapter {

    private InterstitialAd interstitialAd;

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdListener listener, Activity activity, FullscreenAdSize adSize,
                                   DisplayBlock displayBlock) {
        final InterstitialAd ad = new InterstitialAd(activity, VerveAdUtils.createAdApi(activity));
        // Detail-screen targeting with no article or position. For example, a block with ad
        // category 12 gives the query cat=12&pt=details.
        ad.setCustomQuery(VerveAdUtils.getAdTargetingQuery(displayBlock, null, false, null, null));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdResponse response) {
                if (interstitialAd == ad) {
                    listener.onAdReady(VerveInterstitialAdAdapter.this);
                }
            }

            @Override
            public void onAdError(AdError error) {
                if (interstitialAd == ad) {
                    listener.onAdFailed(error.getAdTrackParams());
                }
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                if (interstitialAd == ad) {
                    listener.onAdFailed(response.getAdTrackParams());
                }
            }

            @Override
            public void onAdPageFinished() {
            }
        });
        // Set before the request starts, so this ad's callbacks pass the identity check.
        interstitialAd = ad;
        // The app's admin setting shows the ad feedback button and turns on the ad's admin mode.
        boolean admin = SettingsManager.getInstance().isAdmin();
        try {
            InvokeHelper.requestAd(ad, new AdRequest(), admin, admin);
        } catch (Exception e) {
            // Clearing the field makes any late callback of this ad ignored, so the listener hears
            // of the failure only once.
            interstitialAd = null;
            listener.onAdFailed();
        }
    }

    @Override
    public void showInterstitialAd() {
        // Null after destroy or a request that threw; then nothing is shown.
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    @Override
    public void destroy() {
        // The ad is destroyed before the field is cleared; the null check makes a repeated destroy
        // harmless.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
