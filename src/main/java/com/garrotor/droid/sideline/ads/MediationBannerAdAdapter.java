package com.garrotor.droid.sideline.ads;

import com.garrotor.advert.AdSize;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

/**
 * Adapter interface for verve, dfp and adx banner ad mediation
 */
public interface MediationBannerAdAdapter
{
	/**
	 * Implementations report the outcome through the listener, which moves to the next network on
	 * failure.
	 */
	void loadBannerAd(MediationBannerAdListener listener, MediationAdView container, AdSize adSize, DisplayBlock displayBlock,
					  ContentItem contentItem, boolean isListingScreen, String position);

	void destroy();
}
