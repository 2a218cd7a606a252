package com.garrotor.droid.sideline.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.common.Logger;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.weather.WeatherIconView;

import java.util.ArrayList;
import java.util.List;

public class NotificationRoutingActivity extends Activity implements HierarchyListener
{
	/**
	 * Request code for the details or browser screen; any result carrying it leads to
	 * goBack(true).
	 */
	private static final int CODE_SHOW_ARTICLE_SCREEN = 1352;
	private static final String INTENT_ARTICLE_ID = "NotificationRoutingActivity.ArticleId";
	
	public static final String INTENT_NAVIGATION_BLOCK_NAME = "NotificationRoutingActivity.NavigationBlockName";
	
	private String articleId;
	/**
	 * Block name handed to NavigationActivity in goBack: the found article's partner module name,
	 * null for the browser, or the intent extra when nothing is found.
	 */
	private String navigateToBlockName;
	
	/**
	 * True when this activity is the task root; this picks the splash layout and the full-screen
	 * fade animations.
	 */
	private boolean isFakeSplashActivity = false;
	
	private ImageView splashView;
	
	private View progressContainer;
	private View emptyContainer;
	/**
	 * Starts true so that setContentShown(false) in onCreate really switches to the progress view.
	 */
	private boolean contentShown = true;
	
	
	private boolean isArticleDeepLink;

	/**
	 * Set while a screen in front (the splash ad) keeps this one paused; the hierarchy that arrives
	 * meanwhile waits in pausedHierarchy until this screen is in front again.
	 */
	private boolean paused;
	private DisplayBlock pausedHierarchy;

	/**
	 * Either value may be null; showArticleScreen treats a null or empty id by going straight
	 * back.
	 */
	public static Intent createIntent(String articleId, String navigationBlockName, Context context)
    {
		Intent intent = new Intent(context, NotificationRoutingActivity.class);
		
		intent.putExtra(NotificationRoutingActivity.INTENT_ARTICLE_ID, articleId);
		intent.putExtra(NotificationRoutingActivity.INTENT_NAVIGATION_BLOCK_NAME, navigationBlockName);
		
		return intent;
    }
	
	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
  		super.onConfigurationChanged(newConfig);
  		VerveUtils.setSplashImage(splashView, newConfig.orientation);
  	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if (intent.getData() != null) {
        	//In this case we have Deep link 
        	//Validate ad preview 
        	Uri data = intent.getData();
        	
        	String schema = getString(R.string.deep_link_schema);
        	// URIs with another scheme are ignored here, so the article id comes from the intent
        	// extra.
        	if(schema.equals(data.getScheme())) {
        		boolean isAdPreview = getString(R.string.deep_link_schema_preview_host).equals(data.getHost())
        							|| getString(R.string.deep_link_schema_preview_host_second).equals(data.getHost());
        			
	        	if(isAdPreview) {
	        		SettingsManager settings = SettingsManager.getInstance();
	        		settings.setAdPreviewActivated(true);
	        		
	        		// Ad preview turns on and stores the query's parameter pairs without any admin
	        		// check.
	        		ArrayList<Pair<String, String>> adPreviewParameters = VerveUtils.parsePreviewUrlParameters(data.getQuery());
	        		settings.storeAdPreviewParameters(adPreviewParameters);
	        		settings.setAdPreviewEnabled(true);
	        		settings.setShowAdPreviewParametersOnDeepLink(true);
	        	} else {
	        		String host = data.getHost();
					
	        		boolean isQAPreview = getString(R.string.deep_link_schema_qa_preview_host).equals(host)
							|| getString(R.string.deep_link_schema_qa_prview_host).equals(host);
					
					boolean isAdmin = SettingsManager.getInstance().isAdmin();
					// QA preview and diagnostics need an admin; for a non-admin those hosts fall
					// through to the article branch below.
					if(isAdmin && isQAPreview) {
	
						ArrayList<Pair<String, String>> qaPreviewParameters = VerveUtils.parsePreviewUrlParameters(data.getQuery());
						if(VerveUtils.checkQAPreviewParameters(qaPreviewParameters, this)) {
							SettingsManager settings = SettingsManager.getInstance();
							settings.setQAPreviewActivated(true);
	
							settings.storeQAPreviewSize(qaPreviewParameters, this);
							settings.storeQAPreviewParameters(qaPreviewParameters, this);
							settings.setShowQAPreviewOnDeepLink(true);
						} else {
							Toast.makeText(this, getString(R.string.qa_preview_parameters_error), Toast.LENGTH_LONG).show();
						}
					} else if(isAdmin && getString(R.string.deep_link_diagnostics).equals(host)) {
						
						String configEndpoint = data.getQueryParameter("adsdk_configuration_endpoint");
						String log = data.getQueryParameter("log");

						// log=1 takes precedence over a config endpoint; with neither, CSS
						// diagnostics are turned on from the query.
						if(!TextUtils.isEmpty(log) && "1".equals(log)) {
							SettingsManager.getInstance().setDiagnosticsEventLoggerEnabled(true);
							SettingsManager.getInstance().setShowEventLogsOnDeepLink(true);
						} else if(!TextUtils.isEmpty(configEndpoint)) {
							VerveAdSDK adSDK = VerveAdSDK.instance();
							// The endpoint is stored only when the ad SDK instance exists;
							// otherwise it is just logged.
							if(adSDK != null) {
								SettingsManager.getInstance().setDiagnosticsConfigEndpoint(configEndpoint);
								InvokeHelper.setDiagnosticsConfigEndpoint(configEndpoint);
							} else {
								Logger.logDebug("VerveAdSDK instance is null !!!");
							}
						} else {
							SettingsManager.getInstance().setShowCSSDiagnosticsOnDeepLink(true);
							SettingsManager.getInstance().setRemoteCssActivated(true);
							VerveUtils.parseCssDiagnosticsQuery(data.getQuery());
						}
					} else if(!getString(R.string.deep_link_paywall).equals(host)){
						isArticleDeepLink = true;
						articleId = data.toString().replace(String.format("%s://", data.getScheme()), "");
					}
	        	}
        	}
        } 
        
        // Being the task root means no other screen of the app lies beneath this one.
        isFakeSplashActivity = isTaskRoot();
        
        Logger.logDebug("onCreate - NotificationRoutingActivity = fake "+(isFakeSplashActivity ? "SplashActivity" : "DetailsActivity" )+" :)");
    	
        if(isFakeSplashActivity) {
        	// The app's start: from now on a splash ad shows when the app comes to the foreground.
        	// With the SDK's own 3 s delay, a change of screen is no return from the background.
        	InvokeHelper.addBackgroundStateListener(VerveApplication.getInstance(), 3000);
        	//We should see splash screen also :)
        	if(!VerveUtils.isLandscapeSplashImgAvailable()) {
        		// Locked to portrait only when there is no landscape splash image.
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	}
        	setContentView(R.layout.splash_activity);
        	splashView = (ImageView) findViewById(R.id.splashView);
        	VerveUtils.setSplashImage(splashView, getResources().getConfiguration().orientation);
        }
        else {
        	
        	// The theme is set before setContentView so that the inflated layout uses it.
        	setTheme(VerveUtils.getAppThemeRes());	    	
            
            setContentView(R.layout.notification_routing_activity);
            
            progressContainer = findViewById(R.id.progressContainer);
    		emptyContainer = findViewById(R.id.emptyContainer);
            
            TextView  titleText = (TextView)findViewById(R.id.textLeft);
            titleText.setText("");
            
            ImageView logo = (ImageView)findViewById(R.id.masthead_logo);
            VerveUtils.setMastheadLogoImage(logo);
            ImageButton buttonBack = (ImageButton)findViewById(R.id.button_back);
            buttonBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goBack(false);
						}
					}); 
            

    		WeatherIconView weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
    		weatherIcon.setVisibility(View.GONE);
    		
    		setContentShown(false);
        }
        
        // Without a deep-link id, the extra from createIntent is used, and it may be null.
        if(!isArticleDeepLink) {
        	articleId = getIntent().getStringExtra(INTENT_ARTICLE_ID);
        }
    	
        // With a registered client and a current hierarchy, the hierarchy is kept and only cached
        // data and blocks are cleared; otherwise the hierarchy itself is cleared before
        // ensureHierarchy requests it below.
        if (VerveApplication.getInstance().getCAPI().isRegistered() && !VerveApplication.getInstance().getCAPI().isHierarchyObsolete())
            VerveApplication.getInstance().getCAPI().clearCachedDataAndBlocks();
        else
        	VerveApplication.getInstance().getCAPI().clearHierarchy();
        
        
        
        VerveApplication.getInstance().getFlexibleUiHandler().applyHeaders(this, null);
        
        VerveApplication.getInstance().getCAPI().ensureHierarchy(this);
    } 
    
    /**
     * Loads the style sheet once, in CSS layout mode when none is loaded; it runs on both
     * hierarchy success and failure.
     */
    private void handleCssInitialization() {
    	if(SettingsManager.getInstance().getCategoryLayoutMode() == SettingsManager.CategoryLayoutMode.CSS
    			&& VerveApplication.getInstance().getFlexibleUiHandler().getStyleSheet() == null) {
    			VerveApplication.getInstance().getFlexibleUiHandler().initialize(this);
    	}
    }
    

	@Override
	protected void onResume()
	{
        super.onResume();
		// A hierarchy that arrived while paused is cleared first and then delivered once, now that
		// this screen is in front.
		paused = false;
		VerveApplication.getInstance().setLastActivityInForegroundHash(hashCode());
		if (pausedHierarchy != null) {
			DisplayBlock hierarchy = pausedHierarchy;
			pausedHierarchy = null;
			onHierarchyRecieved(hierarchy);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
	}
    
	@Override
	public void onHierarchyRecieved(DisplayBlock result)
	{
		// Only the latest result is kept while paused.
		if (paused) {
			pausedHierarchy = result;
			return;
		}
		if(!isFinishing()) {

			handleCssInitialization();
			
			// AccuWeather data is loaded in preference to WSI when both blocks exist.
			if(VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null){			
        		VerveApplication.getInstance().getCAPI().loadAccuWeatherData(true, null);
        	}
        	else if(VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null){
        		VerveApplication.getInstance().getCAPI().loadWsiWeatherData(true, null);
        	}
        	
    		showArticleScreen();
		}
	}

	@Override
	public void onHierarchyFailed(VerveError error)
	{ 
		if(!isFinishing()) { 
			handleCssInitialization();
			
			VerveUtils.showDialogOK(getString(R.string.error_title), VerveUtils.getErrorString(error, this), this);

			// On error the empty container replaces the progress view.
			setContentShown(true);
		}
	}

	
	private void setContentShown(boolean shown) {
		// Does nothing when the state is unchanged or the views are missing, as in the splash
		// layout.
		if (contentShown != shown && progressContainer != null && emptyContainer != null) {
			contentShown = shown;
			if (shown) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
				progressContainer.setVisibility(View.GONE);
				emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
				emptyContainer.setVisibility(View.VISIBLE);
			} else {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_in));
				progressContainer.setVisibility(View.VISIBLE);
				emptyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fast_fade_out));
				emptyContainer.setVisibility(View.GONE);
			}
		}
	}
    
    private void showArticleScreen() 
    {
    	if (articleId == null || articleId.length() == 0) {
    		goBack(false);
    		return;
    	}
    		
    	
    	// The first lookup searches offline only, with no root block.
    	ContentLookupRequest offlineRequest = new ContentLookupRequest(null, articleId);
    	offlineRequest.setSearchOffline(true);
    	
    	ContentLookupListener clListener = new ContentLookupListener()
    	{
    		private boolean onlineLookup = false;
    		private boolean recheck = (isArticleDeepLink && !articleId.startsWith("http://"));
    		
    		@Override
    		public void onContentLookupFinished(ContentLookupResponse response)
    		{
    			if(isFinishing()){
    				Logger.logDebug("Content lookup finished - too late!");
    				return;
    			}
    			
    			List<ContentItem> items = response.getItems();

    			// Only the first matching item is shown; an empty result counts as a failure.
    			if(items.size() > 0){
    				onArticleFound(items.get(0));
    				return;
    			}
    			else{
    				onContentLookupFailed(null);
    			}
    		}

    		@Override
    		public void onContentLookupFailed(VerveError error)
    		{ 
    			if(isFinishing()){
    				Logger.logDebug("Content lookup finished - too late!");
    				return;
    			}
    			
    			if(recheck)
    			{
    				// The first failure moves on to the online lookup; a failure there, while
    				// recheck is still set, starts the prefixed round.
    				if(!onlineLookup){
    					doOnlineLookup();	
    				}
    				else
    				{
    					// Retry the lookup with an explicit http:// prefix
    					recheck = false;
    					// Resetting onlineLookup lets the prefixed id go through the offline then
    					// the online step again; with recheck now false, a final failure reaches
    					// onArticleNotFound.
    					onlineLookup = false;
    					articleId = String.format("http://%s", articleId);
    					
    			    	ContentLookupRequest offlineRequest = new ContentLookupRequest(null, articleId);
    			    	offlineRequest.setSearchOffline(true);
    			    	
    			    	VerveApplication.getInstance().getCAPI().contentLookup(offlineRequest, this);
    				}
    				
    			}
    			else if(!onlineLookup)
    				doOnlineLookup();
    			else
    				onArticleNotFound();
    		}
    		
    		private void doOnlineLookup()
    		{
    			// Set before the request so that a failure of this lookup is recognised as the
    			// online one.
    			onlineLookup = true;
    			DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();
	        	ContentLookupRequest onlineRequest = new ContentLookupRequest(rootBlock, articleId);
	        	onlineRequest.setSearchOffline(false);
	        	
	        	VerveApplication.getInstance().getCAPI().contentLookup(onlineRequest, this);
    		}
    		
    		private void onArticleFound(ContentItem item)
    		{
    			navigateToBlockName = item.getPartnerModuleName();
    			
    			// A one-off block built around the found item, using the root hierarchy's id, so
    			// that DetailsActivity can show the single item.
    			DisplayBlock tempBlock = new DisplayBlock();
    			tempBlock.setId(VerveApplication.getInstance().getCAPI().getMenuHierarchy().getId());
				tempBlock.setAdCategoryId(999);
				tempBlock.setName((navigateToBlockName != null) ? navigateToBlockName : "");
				tempBlock.setPartnerModuleId(item.getPartnerModuleId());
				tempBlock.setParentId(0);
				tempBlock.setType("contentlookup");
				tempBlock.setContentType("");
				tempBlock.setIconStyle("Search.png");
				tempBlock.setDisplayOrder(0);
    			
    			List<ContentItem> contentItems = new ArrayList<ContentItem>(1);
    			contentItems.add(item);
    			Intent intent = DetailsActivity.createIntent(tempBlock, contentItems, 0, NotificationRoutingActivity.this);
    			
    			if(isFakeSplashActivity) {
    				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
    			} else {
    				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
    			}
    			
    			// Whatever result the details screen returns, onActivityResult routes to
    			// goBack(true).
    			startActivityForResult(intent, CODE_SHOW_ARTICLE_SCREEN);
    		}
    		
    		private void onArticleNotFound()
    		{
    			// Matches "http" anywhere in the id, not only as a prefix.
    			if(articleId.contains("http"))
    			{
    				navigateToBlockName = null;
    				Intent intent = BrowserActivity.createIntent("", articleId, NotificationRoutingActivity.this);
    				if(isFakeSplashActivity) {
    					intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
        			} else {
        				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
        			}
    				startActivityForResult(intent, CODE_SHOW_ARTICLE_SCREEN);
    			}
    			else
    			{
    				// Nothing found: fall back to the block name passed in the intent, if any.
    				navigateToBlockName = getIntent().getStringExtra(INTENT_NAVIGATION_BLOCK_NAME);
    				goBack(false);
    			}									
    		}
    	}; 
    	
  		VerveApplication.getInstance().getCAPI().contentLookup(offlineRequest, clListener);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		switch(requestCode) {
			case CODE_SHOW_ARTICLE_SCREEN:
				goBack(true);
				break;
		}
	}
    
    @Override
    public void onBackPressed()
    {
    	goBack(false);
    }
    
    private void goBack(boolean afterArticleScreen) {
    	// While the hierarchy is still required, no navigation screen is opened and this activity
    	// only finishes.
    	if (!VerveApplication.getInstance().getCAPI().isHierarchyRequired()) {
    		Intent intent = NavigationActivity.createIntent(navigateToBlockName, null, NotificationRoutingActivity.this);
    		
    		// The fade is used only when leaving the splash directly; after an article or from a
    		// non-splash screen, the transition is a slide to the right.
    		if(!afterArticleScreen && isFakeSplashActivity) {
    			intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name());
			} else {
				intent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_SLIDE_RIGHT.name());
			}
    		// CLEAR_TOP removes any screens above an existing NavigationActivity in the task
    		// instead of stacking another copy.
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
    	finish();
    }
}
