package com.garrotor.droid.sideline.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.CloseExpandedListener;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.JsObject;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.EventLogger;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Extended from RelativeLayout.  Holds the banner ad adapters of the mediation chain and manages the calling
 * sequence for them.  See MediationInterstitialAd class for
 * interstitial ad type.
 */
public class MediationAdView extends RelativeLayout
{
	/**
	 * Sent as the banner position with every adapter request and every non-Verve tracking call.
	 */
	protected static final String AD_BANNER_POSITION = "bottom";

	/**
	 * Kept parallel to chainList: entry i names adapter i, and both are appended together, so
	 * indexes from one are valid in the other.
	 */
	protected List<MediationBannerAdAdapter> adapters;
	protected List<String> chainList;
	protected EventLogger eventLogger;
	protected AdSize adSize;
	protected String trackURL;
	protected Map<String, String> adTrackParams;

	private WeakReference<View> viewWeakReference;
	private WeakReference<CloseExpandedListener> closeExpListenerRef;

	public MediationAdView(Context context) {
		super(context);
		init(null);
	}

	public MediationAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MediationAdView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs){

		eventLogger = VerveApplication.getInstance().getEventLogger();
		adapters = new ArrayList<>();
		chainList = new ArrayList<>();
		UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
		trackURL = prefs.getValue("ad_track_URL", null);
		eventLogger.logDebugConfig("MediationAdView-init", "ad_track_URL: " + trackURL);
		// read mediation chain from user preferences; make sure verve is part of it
		String[] chain = prefs.getValue("ad_mediation_chain", "").split("\\s*,\\s*");
		if (!VerveAdUtils.isVerveAdInChain(chain)) {
			chain = VerveAdUtils.getMediationChainIfVerveMissing(chain);
		}
		eventLogger.logDebugConfig("MediationAdView-init", "ad_mediation_chain: " + Arrays.toString(chain));

		// default to normal tablet or phone ads if no valid ad-size index is provided by xml attributes
		int adSizeIndex = -1;
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
			// Defaults to -1 when the attribute is absent, which falls through to the device
			// default below.
			adSizeIndex = a.getInt(R.styleable.AdView_ad_size, -1);
			a.recycle();
		}
		// Only an index inside the AdSize enum range selects a size; negative or too-large values
		// use the tablet or phone banner.
		if (adSizeIndex >= 0 && adSizeIndex < AdSize.values().length) {
			adSize = AdSize.values()[adSizeIndex];
		} else {
			adSize = (VerveUtils.isTablet()) ? AdSize.TABLET_BANNER : AdSize.BANNER;
		}

		// configure array of ad adapters from list of names
		for (int i = 0; i < chain.length; i++) {
			// Names match case-insensitively; unknown names are skipped, and a repeated name adds
			// a second adapter.
			if ("verve".equalsIgnoreCase(chain[i])) {
				adapters.add(new VerveBannerAdAdapter());
				chainList.add("verve");
			} else if ("dfp".equalsIgnoreCase(chain[i])) {
				String account_id = VerveUtils.getDfpAccount();
				// The account from VerveUtils wins; the "gad_account" preference is read only when
				// that is null or empty.
				if (TextUtils.isEmpty(account_id)) {
					account_id = prefs.getValue("gad_account", null);
				}
				// Without an account the network is left out of both lists, so the chain shrinks
				// rather than holding a gap.
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "dfp account id: " + account_id);
					adapters.add(new DfpGoogleBannerAdAdapter(account_id));
					chainList.add("dfp");
				} else {
					eventLogger.logWarningConfig("MediationAdView-init", "[Google DFP ads] Account ID not set.");
				}
			} else if ("adx".equalsIgnoreCase(chain[i])) {
				// ADX has no preference fallback; only a null account skips it.
				String account_id = VerveUtils.getAdxAccount();
				if (account_id != null) {
					eventLogger.logDebugConfig("MediationAdView-init", "adx account id: " + account_id);
					adapters.add(new AdxGoogleBannerAdAdapter(account_id));
					chainList.add("adx");
				} else {
					eventLogger.logWarningConfig("MediationAdView-init", "[Google ADX ads] Account ID not set.");
				}
			}
		}
	}

	// Resumes all child ad views
	public void onResume()
	{
		// Only Verve and Google ad views are resumed; any other child is left alone.
		for (int i = 0; i < getChildCount(); ++i) {

			View view = getChildAt(i);
			if (view instanceof AdView) {
				eventLogger.logDebugAds("MediationAdView-onResume", "[Verve ads] resume view. AdView@: " + view.hashCode());
				((AdView) view).onResume();
			} else if (view instanceof com.google.android.gms.ads.AdView) {
				eventLogger.logDebugAds("MediationAdView-onResume", "[Google ads] resume view. AdView@: " + view.hashCode());
				((com.google.android.gms.ads.AdView) view).resume();
			}
		}
	}

	// Pauses all child ad views
	public void onPause()
	{
		for (int i = 0; i < getChildCount(); ++i) {

			View view = getChildAt(i);
			if (view instanceof AdView) {
				eventLogger.logDebugAds("MediationAdView-onPause", "[Verve ads] pause view. AdView@: " + view.hashCode());
				((AdView) view).onPause();
			} else if (view instanceof com.google.android.gms.ads.AdView) {
				eventLogger.logDebugAds("MediationAdView-onPause", "[Google ads] pause view. AdView@: " + view.hashCode());
				((com.google.android.gms.ads.AdView) view).pause();
			}
		}
	}

	// Destroys the adapters and removes all child ad views
	public void onDestroy()
	{
		// Passes true so Google AdView children are destroyed, not just removed.
		clear(true);
	}



	/**
	 * Adapters stay in the list afterwards, so the chain keeps its configuration.
	 */
	public void destroy() {

		for (int i = 0; i < adapters.size(); i++) {
			MediationBannerAdAdapter adapter = adapters.get(i);
			adapter.destroy();
		}
	}

	/**
	 * Every adapter is destroyed whatever callDestroy is; the flag only decides whether removed
	 * Google AdView children are destroyed.
	 */
	public void clear(boolean callDestroy)
	{
		destroy();
		// reverse order loop, since children are removed while iterating
		for (int i = getChildCount() - 1; i >= 0; --i) {

			View view = getChildAt(i);

			removeView(view);

			if (view instanceof AdView) {
				// Verve AdView is not destroyed here
			} else if (view instanceof com.google.android.gms.ads.AdView) {
				// Google AdView is destroyed manually
				if (callDestroy){
					((com.google.android.gms.ads.AdView) view).destroy();
					eventLogger.logDebugAds("MediationAdView-clear", "[Google ads] destroy view. AdView@: " + view.hashCode());
				}
			}
		}
	}

	/**
	 * @param displayBlock display block
	 * @param contentItem content item
	 * @param container scrolling view the ad interacts with
	 */
	public void loadBannerAd(final DisplayBlock displayBlock, final ContentItem contentItem,
							 View container) {

		// Not a listing screen and no reloadFlag, so a fully failed chain clears the current ad.
		loadBannerAd(displayBlock, contentItem, false, false, container);
	}

	/**
	 * @param displayBlock display block
	 * @param contentItem (NULLABLE) content item
	 * @param isListingScreen is listing page or not
	 * @param reloadFlag keep the current ad if all ad networks fail
	 * @param container scrolling view the ad interacts with
	 */
	public void loadBannerAd(final DisplayBlock displayBlock, final ContentItem contentItem,
							 final boolean isListingScreen, final boolean reloadFlag, View container) {

		// A null container keeps any earlier reference instead of clearing it.
		if(container != null)
			this.viewWeakReference = new WeakReference<>(container);
		
		if (adapters.size() == 0) {
			eventLogger.logWarningConfig("MediationAdView-loadBannerAd", "NO ADS - ad network adapters are not configured");
			return;
		}

		// contentItem may be null; the annotation is then null and its checks are skipped.
		JsObject adCelAnnotateObject = (contentItem == null) ? null : contentItem.getAdCelAnnotateObject();
		if (adCelAnnotateObject != null
			&& VerveAdUtils.checkAdCelAnnotate(adCelAnnotateObject,"bannerdisplay","vervebannernone")) {
			eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "adCelAnnotate-bannerdisplay-vervebannernone-NO ADS!!!");
			return;
		}

		// web items show banner ads only when the annotation allows it
		boolean displayAdOnWebItem = VerveAdUtils.showBannerOnWebItem(adCelAnnotateObject);
		if (contentItem != null && contentItem.isWeb() && !displayAdOnWebItem) {
			eventLogger.logDebugConfig("MediationAdView-loadBannerAd", "NO ADS - article is link item");
			return;
		}

		// Don't show tablet ads on screens that are too narrow
		int screenWidthInPixels = VerveUtils.getScreenWidth((Activity)getContext());
		// Only tablet banners are checked; phone banners are never skipped for width.
		if (adSize == AdSize.TABLET_BANNER && screenWidthInPixels < AdSize.TABLET_BANNER.getWidthInPixels(getContext())) {
			eventLogger.logDebugAds("MediationAdView-loadBannerAd", "NO ADS - tablet is not wide enough to show 728x90 ad");
			return;
		}

		// ad chain QA tool
		final int requestIndex = getQAPreviewRequestIndex(); // starting index of the chain calls
		// index is the adapter currently requesting; it starts at the first QA-enabled network and
		// only moves forward on failures.
		MediationBannerAdListener listener = new MediationBannerAdListener() {
			private int index = requestIndex;

			@Override
			public void onAdLoaded(View adView) {
				// log track for winning non-verve requests only
				if (!(adapters.get(index) instanceof VerveBannerAdAdapter)) {
					VerveAdUtils.trackNonVerveAdRequest(trackURL, displayBlock, contentItem, isListingScreen,
							AD_BANNER_POSITION, adSize, adTrackParams);
					// Params are used for one tracking call only, so they cannot leak into the
					// next load.
					adTrackParams = null;
				}
				// Only INVISIBLE is switched to visible; a GONE view stays GONE.
				if (getVisibility() == View.INVISIBLE) {
					setVisibility(VISIBLE);
				}
				MediationAdView.this.onAdLoaded(adView);
			}

			@Override
			public void onAdFailed() {
				// request ad from next ad network in mediation chain
				index++;
				// QA Chain tool can disable any adapter from the mediation chain
				int chainListSize = chainList.size();
				// Skips disabled networks: with chain [verve, dfp, adx] and dfp disabled, a Verve
				// failure moves index from 1 to 2 and requests adx.
				while (index < chainListSize && !VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", adSize.getAdRequestValue(), chainList.get(index))) {
					index++;
				}
				if (index < adapters.size()) {
					handleAdTrackParamsCleanup(index);
					adapters.get(index).loadBannerAd(this, MediationAdView.this, adSize, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION);
				} else {
					// mediation chain exhausted; its params are not kept for the next load
					adTrackParams = null;
					MediationAdView.this.onAdFailed(reloadFlag);
				}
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

		// -1 means the QA preview enables no network; nothing is requested and the current ad
		// stays as it is.
		if (requestIndex != -1) {
			handleAdTrackParamsCleanup(requestIndex);
			adapters.get(requestIndex).loadBannerAd(listener, this, adSize, displayBlock, contentItem, isListingScreen, AD_BANNER_POSITION);
		}
	}

	/**
	 * Before a Verve request, params gathered from earlier failures are dropped; non-Verve
	 * requests keep them for tracking a later non-Verve win.
	 */
	protected void handleAdTrackParamsCleanup(int index) {
		if ("verve".equals(chainList.get(index))) {
			adTrackParams = null;
		}
	}

	/**
	 * Returns the first chain index the QA preview allows for banners, or -1 if none.
	 */
	protected int getQAPreviewRequestIndex() {

		int chainSize = chainList.size();
		for (int i = 0; i < chainSize; i++) {
			String adNetwork = chainList.get(i);
			if (VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", adSize.getAdRequestValue(), adNetwork)) {
				return i;
			}
		}
		return -1;
	}

	protected void onAdLoaded(View adView) {


		// When the new ad is a Google AdView, old Google views are removed but not destroyed.
		clear(!(adView instanceof com.google.android.gms.ads.AdView));
		addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only a Verve AdView gets close-expanded support and scroll interaction; instanceof also
		// rejects null.
		if(adView != null && adView instanceof AdView){
			// Held weakly, so closeExpandedAd does nothing once the view has been collected.
			closeExpListenerRef = new WeakReference<>((CloseExpandedListener)adView);
			if(viewWeakReference != null && viewWeakReference.get() != null) {
				AdView internalView = (AdView)adView;
				// Checked in this order; any other container type gets no interaction.
				if(viewWeakReference.get() instanceof ScrollView)
					internalView.setViewInteraction((ScrollView)viewWeakReference.get());
				else if (viewWeakReference.get() instanceof RecyclerView)
					internalView.setViewInteraction((RecyclerView)viewWeakReference.get());
				else if(viewWeakReference.get() instanceof ListView){
					internalView.setViewInteraction((ListView)viewWeakReference.get());
				}
			}
		}
	}

	protected void onAdFailed(boolean reloadFlag) {
		// the current ad is kept when "reloadFlag" is set; otherwise it is cleared
		if (!reloadFlag) {
			clear(true);
		}
	}

	public void closeExpandedAd() {
		if (closeExpListenerRef != null && closeExpListenerRef.get() != null) {
			closeExpListenerRef.get().closeExpandedAd();
		}
	}
}
