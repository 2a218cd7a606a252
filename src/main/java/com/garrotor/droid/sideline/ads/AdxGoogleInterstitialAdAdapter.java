package com.garrotor.droid.sideline.ads;

/**
 * The Google ADX network of the interstitial chain: a Google Mobile Ads interstitial of the ADX
 * account's ad unit, loaded as the DFP one is.
 */
public class AdxGoogleInterstitialAdAdapter extends DfpGoogleInterstitialAdAdapter {

    public AdxGoogleInterstitialAdAdapter(String adUnitId) {
        super(adUnitId);
    }
}
