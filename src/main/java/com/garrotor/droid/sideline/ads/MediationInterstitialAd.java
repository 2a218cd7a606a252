/*
 * Builds an ordered list of interstitial ad adapters from the "ad_mediation_chain" preference,
 * then asks them one after another until one reports a ready ad. The constructor fills adapters
 * and chainList in step, so one index names the same network in both, and a network with no
 * account id is left out of both. loadInterstitialAd starts at the first network the QA preview
 * check enables and hands each adapter an inner listener that, on failure, destroys that adapter
 * and moves on to the next enabled network. Tracking params from failed networks are held in
 * adTrackParams until a non-verve win reports them, or until a verve request or an exhausted chain
 * drops them.
 */
package com.garrotor.droid.sideline.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.v2.MixedMediaActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Proxy class that iterates thru an array of ad adapters until it gets a valid interstitial fullscreen ad.
 */
public class MediationInterstitialAd
{
	/**
	 * Entry i here and entry i of chainList describe the same network; set to null by destroy().
	 */
	private List<MediationInterstitialAdAdapter> adapters;
	private List<String> chainList;
	private EventLogger eventLogger;
	private String trackURL;
	/**
	 * Params from the latest failure that supplied a non-empty map; shared by every callback of a
	 * load.
	 */
	private Map<String, String> adTrackParams;
	private FullscreenAdSize adSize;

	public MediationInterstitialAd() {

		adapters = new ArrayList<>();
		chainList = new ArrayList<>();
		eventLogger = VerveApplication.getInstance().getEventLogger();
		UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
		trackURL = prefs.getValue("ad_track_URL", null);
		eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_track_URL: " + trackURL);

		// The split drops whitespace around commas, so "dfp , verve" gives dfp and verve; names
		// other than verve, dfp and adx are ignored by the loop below.
		String[] chain = prefs.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
		if (!VerveAdUtils.isVerveAdInChain(chain)) {
			chain = VerveAdUtils.getMediationChainIfVerveMissing(chain);
		}
		eventLogger.logDebugConfig("MediationInterstitialAd-init", "ad_mediation_chain: " + Arrays.toString(chain));

		adSize = (VerveUtils.isTablet()) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

		for (int i = 0; i < chain.length; i++) {
			if ("verve".equalsIgnoreCase(chain[i])) {
				adapters.add(new VerveInterstitialAdAdapter());
				chainList.add("verve");
			} else if ("dfp".equalsIgnoreCase(chain[i])) { // DFP google ads
				// When this is null or empty the "gad_account" preference is used instead; if that
				// is also null, dfp is left out of the chain.
				String account_id = VerveUtils.getDfpAccount();
				if (TextUtils.isEmpty(account_id)) {
					account_id = prefs.getValue("gad_account", null);
				}
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + account_id);
					adapters.add(new DfpGoogleInterstitialAdAdapter(account_id));
					chainList.add("dfp");
				} else {
					eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google DFP ads] Account ID not set.");
				}
			} else if ("adx".equalsIgnoreCase(chain[i])) { // ADX google ads
				String account_id = VerveUtils.getAdxAccount();
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + account_id);
					adapters.add(new AdxGoogleInterstitialAdAdapter(account_id));
					chainList.add("adx");
				} else {
					eventLogger.logWarningConfig("MediationInterstitialAd-constructor", "[Google ADX ads] Account ID not set.");
				}
			}
		}
	}

	public int getChainLength() {

		// Counts only networks that got an adapter, so it can be shorter than the configured
		// chain, and is 0 after destroy().
		return (adapters != null) ? adapters.size() : 0;
	}

	public void loadInterstitialAd(final Activity context, final DisplayBlock displayBlock,
								   final MediationInterstitialAdListener listener) {

		if (adapters == null || adapters.size() == 0) {
			eventLogger.logWarningConfig("MediationInterstitialAd-constructor",
					"NO INTERSTITIAL AD - ad network adapters are not configured.");
			return;
		}

		// Returns -1 when the QA check enables no network; in that case nothing is requested and
		// the caller's listener is never called.
		final int requestIndex = getQAPreviewRequestIndex();
		MediationInterstitialAdListener adListener = new MediationInterstitialAdListener() {
			private int index = requestIndex;

			@Override
			public void onAdFailed() {
				// Each failed adapter is released before the next network is asked.
				adapters.get(index).destroy();
				// request ad from next ad network in mediation chain
				index++;
				// QA Chain tool can disable any adapter from the mediation chain
				String adUnit = (VerveUtils.isTablet()) ? "tinter" : "inter";
				int chainListSize = chainList.size();
				// Example: with chain verve, dfp, adx and dfp disabled, a failure at index 0 moves
				// straight to index 2.
				while (index < chainListSize && !VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(adUnit, adSize.getAdRequestValue(), chainList.get(index))) {
					index++;
				}
				if (index < adapters.size()) {
					handleAdTrackParamsCleanup(index);
					adapters.get(index).loadInterstitialAd(this, context, adSize, displayBlock);
				} else {
					// The caller hears of failure only once the whole chain is exhausted; its params
					// are not kept for the next load.
					adTrackParams = null;
					listener.onAdFailed();
				}
			}

			@Override
			public void onAdReady(MediationInterstitialAdAdapter adapter) {
				// log track for winning non-verve requests only
				if (!(adapters.get(index) instanceof VerveInterstitialAdAdapter)) {
					VerveAdUtils.trackNonVerveAdRequest(trackURL, displayBlock, adSize, adTrackParams);
					adTrackParams = null;
				}
				listener.onAdReady(adapter);
			}

			@Override
			public void onAdFailed(Map<String, String> trackParams) {
				// keep only non-empty tracking params
				if (trackParams != null && !trackParams.isEmpty()) {
					adTrackParams = trackParams;
				}
				onAdFailed();
			}
		};
		// The request is reported once per load, only when a first network is actually asked, not
		// once per network tried.
		if (requestIndex != -1) {
			handleAdTrackParamsCleanup(requestIndex);
			adapters.get(requestIndex).loadInterstitialAd(adListener, context, adSize, displayBlock);
			// report the interstitial ad request
			boolean inMediaViewer = context instanceof MixedMediaActivity;
			VerveApplication.getInstance().getCAPI().reportInterstitialAdRequest(inMediaViewer);
		}
	}

	private int getQAPreviewRequestIndex() {
		String adUnit;
		if (VerveUtils.isTablet()) {
			adUnit = "tinter";
		} else {
			adUnit = "inter";
		}

		int chainSize = chainList.size();
		for (int i = 0; i < chainSize; i++) {
			String adNetwork = chainList.get(i);
			if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled(adUnit, adSize.getAdRequestValue(), adNetwork)) {
				return i;
			}
		}
		return -1;
	}

	public void destroy() {

		// A second destroy() has nothing left to release.
		if (adapters == null) {
			return;
		}
		for (int i = 0; i < adapters.size(); i++) {
			MediationInterstitialAdAdapter adapter = adapters.get(i);
			adapter.destroy();
		}
		adapters.clear();
		adapters = null;
	}

	private void handleAdTrackParamsCleanup(int index){

		// Because a verve request drops held params, a later win reports only params from
		// non-verve failures after the last verve attempt.
		if("verve".equals(chainList.get(index))){
			adTrackParams = null;
		}
	}
}
