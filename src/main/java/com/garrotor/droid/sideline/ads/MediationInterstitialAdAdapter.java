package com.garrotor.droid.sideline.ads;

import android.app.Activity;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;

/**
 * Adapter interface for verve, dfp and adx interstitial ad mediation
 */
public interface MediationInterstitialAdAdapter
{

	/**
	 * On failure the chain calls destroy() on this adapter before trying the next one.
	 */
	void loadInterstitialAd(MediationInterstitialAdListener listener, Activity activity, FullscreenAdSize adSize, DisplayBlock
			displayBlock);

	void showInterstitialAd();

	void destroy();
}
