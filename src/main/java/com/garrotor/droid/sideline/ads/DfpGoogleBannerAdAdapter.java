package com.garrotor.droid.sideline.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The Google DFP network of the banner chain: a Google Mobile Ads banner of the account's ad
 * unit. MediationAdView destroys its view when it removes it.
 */
public class DfpGoogleBannerAdAdapter implements MediationBannerAdAdapter {

    private final String adUnitId;

    /** The view of the request in flight; a callback from any other view is stale. */
    private AdView adView;

    public DfpGoogleBannerAdAdapter(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void loadBannerAd(final MediationBannerAdListener listener, MediationAdView container, com.garrotor.advert.AdSize adSize,
                             DisplayBlock displayBlock, ContentItem contentItem, boolean isListingScreen, String position) {
        final AdView view = new AdView(container.getContext());
        view.setAdUnitId(adUnitId);
        view.setAdSize(adSize == com.garrotor.advert.AdSize.TABLET_BANNER ? AdSize.LEADERBOARD
                : adSize == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE ? AdSize.MEDIUM_RECTANGLE : AdSize.BANNER);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView == view) {
                    listener.onAdLoaded(view);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adView == view) {
                    adView = null;
                    view.destroy();
                    listener.onAdFailed();
                }
            }
        });
        adView = view;
        view.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Drops a request in flight. A view already handed to MediationAdView stays its own.
     */
    @Override
    public void destroy() {
        adView = null;
    }
}
