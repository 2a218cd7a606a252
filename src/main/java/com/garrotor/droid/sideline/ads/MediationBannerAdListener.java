package com.garrotor.droid.sideline.ads;

import android.view.View;

import java.util.Map;

/**
 * Simple interface to signal ad-source for ads. Used by the MediationAdView class.
 */
public interface MediationBannerAdListener
{
	void onAdLoaded(View adView);
	void onAdFailed();
	/**
	 * Null or empty params leave earlier stored params in place.
	 */
	void onAdFailed(Map<String, String> trackParams);
}
