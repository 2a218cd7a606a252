package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;

/**
 * The Splash ad.
 */
public class SplashAd implements CustomOptions {

    private Context context;
    private VerveAdApi api;
    private SplashAdListener listener;
    private String adKeyword;
    private boolean trackListener;
    private SplashAdView view;
    private int timeout;
    private int duration;
    private String scheme;
    private String customQuery;
    private boolean showSplashImage;

    /**
     * Shared by SplashAd and SplashAdActivity. The activity reads it in onCreate and finishes at
     * once when it is empty, so it must hold the view before the activity starts. It is weak so
     * that a view nobody holds any more can be collected.
     */
    static WeakReference<SplashAdView> currentView = new WeakReference<SplashAdView>(null);

    /**
     * Creates a splash ad that will be shown over the provided activity as a fullscreen. It will overlay the whole screen and block any user
     * interaction until the ad is shown.
     * @param activity for which the splash ad will be shown
     */
    public SplashAd(Activity activity) {
        // With no api, requestAd later builds the view with the context-only constructor.
        this.context = activity;
        api = null;
    }

    /**
     * Creates a splash ad that will be shown over the provided activity as a fullscreen. It will overlay the whole screen and block any user
     * interaction until the ad is shown.
     * @param context the context used to open the splash ad activity
     * @param api Verve Ad API instance
     */
    public SplashAd(Context context, VerveAdApi api) {
        this.context = context;
        this.api = api;
    }

    /**
     * Sets the ad keyword that this ad view will fetch ads for.
     *
     * @param adKeyword - the keyword to be set.
     */
    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    /**
     * Sets the splash ad listener.
     * @param listener the splash ad listener to be set.
     */
    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
        // Decided once, when the listener is set. A null listener gives false, because instanceof
        // is false for null.
        this.trackListener = listener instanceof SplashAdTrackListener;
    }

    /**
     * Sets the amount of time to wait for the ad to load before showing it in milliseconds. If the ad is not fetched in this time interval,
     * it will not be shown at all. By default, a value of 1.5 seconds is used.
     * @param timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Sets the amount of time the splash ad should be displayed before it automatically closes.
     * By default, a value of 4 seconds is used.
     * @param duration in milliseconds
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setShowSplashImage(boolean showSplashImage) {
        this.showSplashImage = showSplashImage;
    }

    /**
     * Makes the actual request for the ad. Before this method is invoked, all other ad view and request properties should be set.
     * The ad view will load an ad and give it to the listener callback method, so you can perform other processing steps like recording the ad or
     * placing it inside a view. Make sure you even need to show the ad.
     */
    public void requestAd () {
        requestAd(null, false, false);
    }

    /**
     * Makes the actual request for the ad. Before this method is invoked, all other ad view and request properties should be set.
     * The ad view will load an ad and give it to the listener callback method, so you can perform other processing steps like recording the ad or
     * placing it inside a view. Make sure you even need to show the ad.
     * @param adRequest which represents the ad properties and settings
     */
    public void requestAd (AdRequest adRequest) {
        requestAd(adRequest, false, false);
    }

    private void requestAd (AdRequest adRequest, boolean showFeedbackButton, boolean isAdmin) {
        // A view from an earlier request that is still reachable is reused. Only a newly built
        // view gets its size, scheme, custom query and click listener, so changing these has no
        // effect on a reused view.
        view = currentView.get();
        if (view == null) {
            this.view = (api == null) ? new SplashAdView(context) : new SplashAdView(context, api);
            view.setId(R.id.splash_ad_view);
            view.setSplashAdSize(getSplashAdSize());
            view.setScheme(scheme);
            view.setCustomQuery(customQuery);
            view.setAdClickedListener(new AdClickedListener() {
                @Override
                public boolean onAdClicked(Ad ad, Uri adURL) {
                    return true;
                }
            });
        }
        // Listener and keyword are replaced even on a reused view, so results reach this SplashAd
        // and not an earlier one.
        view.setAdListener(new AdLoadListener());
        view.setAdKeyword(adKeyword);
        // Must be stored before startActivity below, since SplashAdActivity.onCreate reads it.
        currentView = new WeakReference<SplashAdView>(view);
        // A view that already has a parent is being shown by an open SplashAdActivity, so no
        // second activity is started.
        if (view.getParent() == null) {
            SplashAdActivity.IntentBuilder ib = new SplashAdActivity.IntentBuilder(context);
            // Zero or negative values are left out of the intent, so the activity keeps its 1500
            // ms timeout and 4000 ms duration. The fields start at 0, so the defaults also apply
            // when nothing was set.
            if (timeout > 0) {
                ib.setTimeout(timeout);
            }
            if (duration > 0) {
                ib.setDuration(duration);
            }
            if (adRequest != null) {
                ib.setAdRequest(adRequest);
            }
            ib.setShowSplashImage(showSplashImage);
            context.startActivity(ib.setFeedbackButton(showFeedbackButton).setAdminMode(isAdmin).build());
        } else {
            Logger.logDebug("Splash ad: activity is already opened");
        }
    }

    public Context getContext () {
    	return context;
    }

    public FullscreenAdSize getSplashAdSize () {
        // Chooses the fullscreen size from the device type of the context.
        return Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
    }

    @Override
    public void setScheme(String customScheme) {
        this.scheme = customScheme;
    }

    @Override
    public void setCustomQuery(String customQuery) {
        this.customQuery = customQuery;
    }

    private class AdLoadListener implements AdListener {

        @Override
        public void onAdLoaded(AdResponse response) {
            Logger.logDebug("SplashAd loaded");
        }

        @Override
        public void onAdError(AdError error) {
            Logger.logDebug("SplashAd error");
            if (listener != null) {
                if (trackListener) {
                    ((SplashAdTrackListener) listener).onAdFailed(error);
                } else {
                    listener.onAdFailed();
                }
            }
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            Logger.logDebug("SplashAd no ad");
            if (listener != null) {
                if (trackListener) {
                    ((SplashAdTrackListener) listener).onAdFailed(response);
                } else {
                    listener.onAdFailed();
                }
            }
        }

        @Override
        public void onAdPageFinished() {
            Logger.logDebug("SplashAd is ready");
            // After the page has finished, later callbacks from the view no longer reach this
            // SplashAd.
            view.setAdListener(null);
            if (listener != null) {
                listener.onAdReady();
            }
        }
    }

}
