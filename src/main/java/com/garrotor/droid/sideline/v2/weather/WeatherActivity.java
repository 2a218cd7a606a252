/*
 * Hosts a single weather fragment chosen from the provider in the launching intent, which
 * createIntent builds. On creation it restores the tag of the fragment shown last, reuses the
 * fragment under that tag when it matches the provider or creates a new one, places it in the
 * placeholder and takes the title from the provider's display block. On resume it requests
 * breaking news and loads a bottom banner tied to that block and to the fragment's scroll view.
 * Lifecycle calls are forwarded to the ad view and the breaking-news handler, and the result of
 * the WDT settings screen is passed to the WDT fragment before the header icon is redrawn from
 * cache.
 */
package com.garrotor.droid.sideline.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.MediationAdView;
import com.garrotor.droid.sideline.common.BreakingNewsHandler;
import com.garrotor.droid.sideline.v2.VerveApplication;
import com.garrotor.droid.sideline.v2.VerveFragmentActivity;
import com.garrotor.droid.sideline.v2.accuweather.AccuWeatherFragment;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTForecastFragment;
import com.garrotor.droid.sideline.v2.weather.WeatherIconView.WeatherProvider;
import com.garrotor.droid.sideline.v2.wsiweather.WsiForecastFragment;

public class WeatherActivity extends VerveFragmentActivity {

	private static final String SAVED_PROVIDER = "provider";
	private static final String SAVED_CUSTOM_LOCATION = "custom_location";
	/** tags for the fragments */
	private static final String TAG_WEATHER_FRAGMENT_ACCU = "weathercontent_accu";
	private static final String TAG_WEATHER_FRAGMENT_WSI = "weathercontent_wsi";
	private static final String TAG_WEATHER_FRAGMENT_WDT = "weathercontent_wdt";
	
	private static final String SAVED_STATE_FRAGMENT = "selected_fragment";
	/** tag of the currently shown weather fragment */
	private String fragmentTag = "";
	
	private BreakingNewsHandler breakingNewsHandler;
	
	private VerveWeatherFragment fragment;
	
	private MediationAdView adView;
	
	private DisplayBlock weatherBlock;

	private WeatherIconView weatherIcon;
	
	/** Custom location URL passed on to the WDT forecast fragment */
	private String customLocation;
	
	/**
	 * A null provider becomes UNKNOWN, so the provider extra is always present; the custom
	 * location is added only when non-empty, so null or "" both leave customLocation null in
	 * onVCreate. With UNKNOWN no display block is set, so no fragment is added and onVResume calls
	 * finish.
	 */
	public static Intent createIntent(final WeatherProvider provider, final String customLocation, Context context) {
		WeatherProvider wp = provider;
		if (wp == null) {
			wp = WeatherProvider.UNKNOWN;
		}
		Intent intent = new Intent(context, WeatherActivity.class);
		intent.putExtra(SAVED_PROVIDER, wp);
		if (!TextUtils.isEmpty(customLocation)) {
			intent.putExtra(SAVED_CUSTOM_LOCATION, customLocation);
		}
		
		return intent;
	}
	
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		setContentView(R.layout.weather_activity);
		
		// The tag must be restored before setProviderFragment, which looks up the surviving
		// fragment by this tag after a recreation; on a fresh start the tag is "".
		if ((savedInstanceState != null) && savedInstanceState.containsKey(SAVED_STATE_FRAGMENT)){
			fragmentTag = savedInstanceState.getString(SAVED_STATE_FRAGMENT);
		}
		
		final WeatherProvider weatherProvider = (WeatherProvider)getIntent().getSerializableExtra(SAVED_PROVIDER);
		
		final Bundle extras = getIntent().getExtras();
		if(extras!=null && extras.containsKey(SAVED_CUSTOM_LOCATION)){	
			customLocation = extras.getString(SAVED_CUSTOM_LOCATION);
		}
		
		final TextView titleText = (TextView)findViewById(R.id.textLeft);
		
		ImageButton buttonBack = (ImageButton)findViewById(R.id.button_back);
		
		this.breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.weatherActivityRootView), R.id.recyclerViewBreakingNews,
				null);
		
		this.adView = (MediationAdView)findViewById(R.id.adview_bottom);
		
		weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs after customLocation is read, because the WDT branch passes it to a newly created
		// fragment.
		setProviderFragment(weatherProvider);
		
		// A fragment is placed only when the provider's display block exists; otherwise nothing is
		// shown and onVResume finishes the activity.
		if ( (this.fragment != null) && (this.weatherBlock != null) ) {
			// The fragment is added under fragmentTag so that findFragmentByTag can find it again
			// after the activity is recreated.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, this.fragment, fragmentTag).commit();
			
			// A reused fragment may come back detached, and it must be re-attached before its view
			// is shown.
			if (this.fragment.isDetached()) {
				getSupportFragmentManager().beginTransaction().attach(this.fragment).commit();
			}
			
			titleText.setText(this.weatherBlock.getName());
		}
	}
	
	private void setProviderFragment(final WeatherProvider weatherProvider){
		// Each case keeps the found fragment only if it is of the provider's class, so its
		// restored state survives; otherwise it creates a new fragment and switches fragmentTag to
		// that provider's tag.
		this.fragment = (VerveWeatherFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag);
		
		switch (weatherProvider) {
		case ACCUWEATHER:
			this.weatherBlock = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock();
			
			if ( (this.fragment == null) || !(this.fragment instanceof AccuWeatherFragment) ) {
				this.fragment = new AccuWeatherFragment();
				
				fragmentTag = TAG_WEATHER_FRAGMENT_ACCU;
			}
			
			break;
		case WSI:
			this.weatherBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock();
			
			if ( (this.fragment == null) || !(this.fragment instanceof WsiForecastFragment) ) {
				this.fragment = new WsiForecastFragment();
				
				fragmentTag = TAG_WEATHER_FRAGMENT_WSI;
			}
			
			break;
		case WDT:
			this.weatherBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
			
			if ( (this.fragment == null) || !(this.fragment instanceof WDTForecastFragment) ) {
				//No restored fragment: create a new one and pass the custom location URL (if any)
				this.fragment = new WDTForecastFragment();
				((WDTForecastFragment)this.fragment).setCustomLocationUrl(customLocation);
				
				fragmentTag = TAG_WEATHER_FRAGMENT_WDT;
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onVResume(boolean resumedAfterFullscreenAd) {
		super.onVResume(resumedAfterFullscreenAd);
		
		// The ad view is resumed before the block check, so it also runs when the activity is
		// about to finish.
		this.adView.onResume();
		
		if ( (this.fragment == null) || (this.weatherBlock == null) ) {
			finish();
		}
		
		// request breaking news data
		this.breakingNewsHandler.requestBreakingNewsAndShowBar();
		
		// The banner is not requested again when returning from a fullscreen ad.
		if (!resumedAfterFullscreenAd && (this.weatherBlock != null)) {
			
			View viewForTouchInteraction = null;

			// The fragment's scroll view may still be null, in which case the ad is loaded without
			// a touch view.
			if ( fragment != null ) {
				viewForTouchInteraction = fragment.getViewForTouchInteraction();
			}

			this.adView.loadBannerAd(this.weatherBlock, null, viewForTouchInteraction);
		}

	}

	@Override
	protected void onVPause() {
		super.onVPause();
		
		this.adView.onPause();
	}
	
	@Override
	protected void onVDestroy() {
		super.onVDestroy();
		
		this.breakingNewsHandler.destroyHandler();
		
		this.adView.onDestroy();
	}
	
	public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
		return this.breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
	}
	
	public ContentItem getVisibleBreakingNewsBarContentItem() {
		return this.breakingNewsHandler.getVisibleBreakingNewsBarContentItem();
	}
	
	public void refreshTitle(){
		// Starts a provider load through the header icon; the icon redraws itself when its
		// listener callback arrives.
		weatherIcon.refreshWeatherIcon();
	}
	
	@Override
	public void onNetworkStatusChanged(boolean connected) {
		this.fragment.onNetworkStatusChanged(connected);
	}
	
	@Override
	protected boolean isHandlingLiveStreamingItem() {
		// Always returns true for this activity.
		return true;
	}
	
	@Override
	protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
		super.onVActivityResult(requestCode, resultCode, data);
		
		//Returning from WDT weather settings: restore the fragment if needed and pass the result on.
		if(requestCode == 1329){
			// If the WDT block no longer exists the activity finishes; otherwise a missing
			// fragment is rebuilt from the intent's provider, and the result is forwarded only
			// when that fragment is the WDT one.
			DisplayBlock wdtBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();
			if(wdtBlock != null){
				if(this.fragment == null){
					final WeatherProvider weatherProvider = (WeatherProvider)getIntent().getSerializableExtra(SAVED_PROVIDER);
					setProviderFragment(weatherProvider);
				}
				if(this.fragment instanceof WDTForecastFragment){
					((WDTForecastFragment)fragment).onVActivityResult(requestCode,resultCode,data);
					// Redraws from the cached data only, without starting a new load.
					weatherIcon.refreshWeatherIconFromCache();
				}
			}
			else{
				finish();
			}
		}
	}
	
	@Override
	protected void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		// Saved so that onVCreate can find the same fragment by its tag after recreation.
		outState.putString(SAVED_STATE_FRAGMENT, fragmentTag);
	}
	
}
