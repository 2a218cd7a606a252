package com.garrotor.droid.sideline.ads;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.InvokeHelper;

/**
 * The Verve network of the banner chain: an ad SDK AdView asking the Verve ad server. It wins as
 * soon as the server returns an ad; the view renders it once MediationAdView shows it.
 */
public class VerveBannerAdAdapter implements MediationBannerAdAdapter {

    /** The view of the request in flight; a callback from any other view is stale. */
    private AdView adView;

    @Override
    public void loadBannerAd(final MediationBannerAdListener listener, MediationAdView container, AdSize adSize,
                             DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, String position) {
        final AdView view = new AdView(container.getContext(), VerveAdUtils.createAdApi(container.getContext()));
        view.setAdSize(adSize);
        view.setCustomQuery(VerveAdUtils.getAdTargetingQuery(displayBlock, contentItem, isListingScreen, position, null));
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(AdResponse response) {
                if (adView == view) {
                    listener.onAdLoaded(view);
                }
            }

            @Override
            public void onAdError(AdError error) {
                if (adView == view) {
                    adView = null;
                    listener.onAdFailed(error.getAdTrackParams());
                }
            }

            @Override
            public void onNoAdReturned(AdResponse response) {
                if (adView == view) {
                    adView = null;
                    listener.onAdFailed(response.getAdTrackParams());
                }
            }

            @Override
            public void onAdPageFinished() {
            }
        });
        adView = view;
        // The app's admin setting shows the ad feedback button and turns on the ad's admin mode.
        boolean admin = SettingsManager.getInstance().isAdmin();
        try {
            InvokeHelper.requestAd(view, new AdRequest(), admin, admin);
        } catch (Exception e) {
            adView = null;
            listener.onAdFailed();
        }
    }

    /**
     * Cancels a request in flight. A view already handed to MediationAdView stays its own.
     */
    @Override
    public void destroy() {
        if (adView != null) {
            adView.cancelAdRequest();
            adView = null;
        }
    }
}
