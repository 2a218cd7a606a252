package com.garrotor.droid.sideline.ads;

import java.util.Map;

/**
 * Simple interface to signal ad-source for interstitial ad requests. Used by the MediationInterstitialAd class.
 */
public interface MediationInterstitialAdListener
{

	void onAdFailed();
	void onAdFailed(Map<String, String> trackParams);

	/**
	 * Passes on the adapter whose request succeeded.
	 */
	void onAdReady(MediationInterstitialAdAdapter interstitial);
}
