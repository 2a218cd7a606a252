package com.garrotor.advert;

import android.app.Activity;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Method;

/**
 * The manager for showing fullscreen splash ads on app state changes. A splash ad is shown upon app start,
 * or when the interval since the last splash ad has elapsed.
 * <br>
 * Use the following example:
 * <br><br>
 * <pre>
 *   MyActivity extends Activity {
 *     protected void onCreate (Bundle savedInstanceState) {
 *        super.onCreate(savedInstanceState);
 *        SplashAdManager.instance().start();
 *     }
 *     
 *     protected void onDestroy () {
 *        super.onDestroy();
 *        SplashAdManager.instance().stop();
 *     }
 * }
 * </pre>
 */
public class SplashAdManager {
	
	/**
	 * Created on the first call to instance().
	 */
	public static SplashAdManager instance;
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	private static final int DEFAULT_INTERVAL_MS = 15 * 60 * 1000;
		
	private String adKeyword;
	private int interval = DEFAULT_INTERVAL_MS;
	private int timeout = SplashAdActivity.SPLASH_AD_TIMEOUT_MS;
	private int duration = SplashAdActivity.SPLASH_AD_DURATION_MS;
	private Category category;
	private boolean limitUserTracking;
	private boolean showSplashImageOnAppStart;
	
	
	private SplashAdManager () {
		
	}
	
	/**
	 * @return SplashAdManager singleton instance.
	 */
	public static SplashAdManager instance() {
		if (instance == null) {
			instance = new SplashAdManager();
		}
		return instance;
	}
	
	/**
	 * Calls the non-public setAppStateListener by reflection. getDeclaredMethod looks only at the
	 * runtime class, not its superclasses. A failure is logged and ignored. stop() passes null
	 * here.
	 */
	private void registerAppStateListener(VerveAdSDK sdk, final AppStateListener appStateListener) {
		if(sdk != null) {
			try {
				Method method = sdk.getClass().getDeclaredMethod("setAppStateListener", AppStateListener.class);
				method.setAccessible(true);
				method.invoke(sdk, appStateListener);
			} catch (Exception e) {
				Logger.logDebug("SplashAdManager, error: " + e.getMessage());
			}
		}
	}
		
	private VerveAdSDK getSdk () {
		VerveAdSDK sdk = VerveAdSDK.instance();
		if (sdk == null) {
			// Both start() and stop() throw here while the SDK is not initialized.
			throw new IllegalStateException("Verve AdSDK needs to be initialized before you can use SplashAdManager!");
		}
		return sdk;
	}	

    
    /**
     * Registers for app state callbacks. This method can be called from onCreate() of activities that should be used for choosing when to present ad views.
     * Currently required interval must have elapsed between now and the last view of a fullscreen ad, otherwise nothing will be shown.<br>
     * Adding or removing the listener with method {@link SplashAdManager#start()} or 
     * {@link SplashAdManager#stop()} must be paired together!<br>
     * For example:<br>
     * onCreate: <b>start()</b><br>
     * .....<br>
     * onDestroy: <b>stop()</b>.
     */    
    public void start() {
    	registerAppStateListener(getSdk(), new AppStateTracker());
    }
    
    /**
     * Unregister for app state callbacks. This method can be called from onDestroy() of activities that should be used for choosing when to present ad views. 
     * @see #start().
     */
    public void stop() {
    	registerAppStateListener(getSdk(), null);
    }
    
    /**
     * Sets the amount of time to wait for the ad to load before showing it in milliseconds. If the ad is not fetched in this time interval,
     * it will not be shown at all. By default, a value of 1.5 seconds is used.
     * @param timeout in milliseconds
     */
    public void setTimeout(int timeout) {
    	// Zero is accepted here, but SplashAd leaves a zero timeout or duration out of the intent,
    	// so the activity's defaults apply.
    	validateNonNegative(timeout);
    	this.timeout = timeout;
    }
    
    /**
     * Sets the amount of time the splash ad should be displayed before it automatically closes.
     * By default, a value of 4 seconds is used.
     * @param duration in milliseconds
     */
    public void setDuration(int duration) {
    	validateNonNegative(duration);
    	this.duration = duration;
    }
    
    /**
     * Sets the amount interval between consecutive ads. By default 15 minutes are used.
     * @param interval in milliseconds
     */
    public void setInterval(int interval) {
    	validateNonNegative(interval);
    	this.interval = interval;
    }
    
    /**
     * @return timeout interval in milliseconds.
     */
    public int getTimeout() {
    	return timeout;
    }
    
    /**
     * @return duration interval in milliseconds.
     */
    public int getDuration() {
    	return duration;
    }
    
    /**
     * @return ad interval in milliseconds.
     */
    public int getInterval() {
    	return interval;
    }
    
    /**
     * Sets the ad keyword used for splash ad requests.
     * @param adKeyword the keyword to be set.
     */
    public void setAdKeyword(String adKeyword) {
    	this.adKeyword = adKeyword;
    }
    
    /**
     * Sets category for the splash ad view.
     *
     * @param category the {@link com.garrotor.advert.Category} to be set.
     */
    public void setCategory(Category category) {
        this.category = category;
    }
    
    /**
     * Disables the ad framework from using the advertising id for tracking purposes and forces a limit on ad tracking these users.
     * Note that there are useful reports and dashboards that require the advertising id for tracking, 
     * so use only if user level tracking is not required.
     *
     * @param limitUserTracking - false by default.
     */
    public void setLimitUserTrackingEnabled(boolean limitUserTracking) {
        this.limitUserTracking = limitUserTracking;
    }
    
    /**
     * Sets splash image preference. Default is false.<br>
     * SplashAdActivity will try to show splash drawable resources named "verve_tablet_splash" and "verve_tablet_splash_land" on tablets,
     * otherwise "verve_splash" and "verve_splash_land". If none found, splash image will not be displayed.
     * @param showSplashImageOnAppStart - false by default.
     */
    public void setShowSplashImageOnAppStart(boolean showSplashImageOnAppStart) {
        this.showSplashImageOnAppStart = showSplashImageOnAppStart;
    }
    
    private void validateNonNegative(int val) {
    	if (val < 0) {
    		throw new IllegalArgumentException("Value cannot be negative!");
    	}
    }
    
    private class AppStateTracker implements AppStateListener {
    	@Override
    	public void onAppStateChanged(Activity resumed, boolean firstTime) {
    	    // Show only on app start or when the interval since the last splash ad has elapsed
    		if (resumed != null && (firstTime || (System.currentTimeMillis() - SplashAdActivity.getSplashAdLast(resumed) > interval))) {
    		    AdRequest adRequest = new AdRequest();
    		    
    		    adRequest.setCategory(category);
    		    adRequest.setLimitUserTrackingEnabled(limitUserTracking);

                SplashAd splashAd = new SplashAd(resumed);
                // An empty or null keyword is not passed, so SplashAd keeps its own value.
                if (!TextUtils.isEmpty(adKeyword)) {
                	splashAd.setAdKeyword(adKeyword);
                }
                splashAd.setTimeout(timeout);
                splashAd.setDuration(duration);
                // Set showing splash image only if opened app from splash screen and user opted to show splash image
                splashAd.setShowSplashImage(firstTime && showSplashImageOnAppStart);
                splashAd.requestAd(adRequest);
    		}
    	}
    }
}
