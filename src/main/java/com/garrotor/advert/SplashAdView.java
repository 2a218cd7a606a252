/*
 * Extends AdView for splash use: it marks itself as a splash view, carries the fullscreen size
 * chosen by SplashAd, and turns AdView's completion hooks into SplashAdListener calls.
 * adPageFinished sets adReady and reports onAdReady, while adFailed and adEmpty clear it and both
 * report onAdFailed, so the listener cannot tell an error from an empty response. Each hook runs
 * the base version before notifying, and SplashAdActivity checks isAdReady in showSplashAd.
 */
package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An internal class which is used for full screen splash ads. <br>
 */
public class SplashAdView extends AdView {
	
	private boolean adReady = false;
	private SplashAdListener splashListener;
	
    public SplashAdView (Context context) {
        super(context);
        this.isSplashAdView = true;
    }

    public SplashAdView (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.isSplashAdView = true;
    }

    public SplashAdView (Context context, VerveAdApi api) {
        super(context, api);
        this.isSplashAdView = true;
    }
    
    public boolean isAdReady () {
    	return adReady;
    }
    
    public void setSplashAdListener (SplashAdListener splashAdListener) {
    	this.splashListener = splashAdListener;
    }
    
    public FullscreenAdSize getSplashAdSize () {
        return this.fullscreenAdSize;
    }

    public void setSplashAdSize (FullscreenAdSize splashAdSize) {
        this.fullscreenAdSize = splashAdSize;
    }

    @Override
    protected void adFailed (AdError error) {
    	adReady = false;
    	super.adFailed(error);
    	if (splashListener != null) {
    		splashListener.onAdFailed();
    	}
    }
    
    @Override
    protected void adEmpty (AdResponse adResponse) {
    	adReady = false;
    	super.adEmpty(adResponse);
    	if (splashListener != null) {
    		splashListener.onAdFailed();
    	}
    }
    
    @Override
    protected void adPageFinished () {
    	adReady = true;
    	super.adPageFinished();
    	if (splashListener != null) {
    		splashListener.onAdReady();
    	}
    }
}
