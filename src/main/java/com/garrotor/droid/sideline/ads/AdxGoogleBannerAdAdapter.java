package com.garrotor.droid.sideline.ads;

/**
 * The Google ADX network of the banner chain: a Google Mobile Ads banner of the ADX account's ad
 * unit, loaded as the DFP one is.
 */
public class AdxGoogleBannerAdAdapter extends DfpGoogleBannerAdAdapter {

    public AdxGoogleBannerAdAdapter(String adUnitId) {
        super(adUnitId);
    }
}
