/*
 * Hosts the fullscreen splash ad. SplashAd.requestAd stores a SplashAdView in SplashAd.currentView
 * and starts this activity with an intent built by IntentBuilder. onCreate picks up that view,
 * reads the timeout, duration and flags from the extras, and starts the ad request. The view's
 * SplashAdListener callbacks and a timeout runnable then race, and the waitingForAd flag lets only
 * the first of them act. If the ad is ready first, it is added to the container, shown for
 * durationMs, faded out and the activity finishes; on failure or timeout the placeholder fades out
 * and the activity finishes, and onDestroy detaches the view and clears the shared reference.
 */
package com.garrotor.advert;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.AdActivityBase;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class SplashAdActivity extends AdActivityBase implements AdListener {
    /**
     * Stores the splash settings as intent extras. Each setter returns the builder for chaining,
     * and build hands back the builder's own Intent object rather than a copy.
     */
    static class IntentBuilder {
        
        private Intent intent;
        
        public IntentBuilder (Context context) {
            intent = AdActivity.createIntent(context, Activities.SPLASH_AD_ACTIVITY, null, true);
        }
        
        /**
         * SplashAd calls this only when its timeout is positive; otherwise the extra is absent and
         * onCreate keeps SPLASH_AD_TIMEOUT_MS.
         */
        public IntentBuilder setTimeout (int timeoutInMS) {
            intent.putExtra(EXTRA_TIMEOUT, timeoutInMS);
            return this;
        }
        
        /**
         * Like the timeout, SplashAd sets this only for a positive duration, so zero or unset
         * leaves SPLASH_AD_DURATION_MS in effect.
         */
        public IntentBuilder setDuration (int durationInMS) {
            intent.putExtra(EXTRA_DURATION, durationInMS);
            return this;
        }
        
        public IntentBuilder setFeedbackButton (boolean showFeedbackButton) {
            intent.putExtra(EXTRA_FEEDBACK_BUTTON, showFeedbackButton);
            return this;
        }
        
        public IntentBuilder setAdminMode (boolean adminMode) {
            intent.putExtra(EXTRA_ADMIN_MODE, adminMode);
            return this;
        }
        
        /**
         * The request travels as a Parcelable extra and onCreate reads it back with getParcelable.
         */
        public IntentBuilder setAdRequest (AdRequest adRequest) {
            intent.putExtra(EXTRA_AD_REQUEST, adRequest);
            return this;
        }

        public IntentBuilder setShowSplashImage (boolean showSplashImage) {
            intent.putExtra(EXTRA_SHOW_SPLASH_IMAGE, showSplashImage);
            return this;
        }

        public Intent build () {
            return intent;
        }
    }

    /**
     * Key of the shared-preference boolean that onStart writes as true through
     * setPausedForSplashAd.
     */
    public static final String PAUSED_FOR_SPLASH_AD = "SplashAdActivity.PausedForSplashAd";
    
    /**
     * Defaults apply whenever the intent lacks the matching extra; SplashAdManager also starts its
     * own timeout and duration from these values.
     */
    public static final int SPLASH_AD_TIMEOUT_MS = 1500;
    public static final int SPLASH_AD_DURATION_MS = 4000;
    
    /**
     * Drawable names resolved with getIdentifier in setupViews; on tablets the tablet names are
     * tried first, and the phone names are the fallback.
     */
    private static final String PORTRAIT_SPLASH_IMAGE = "verve_splash";
    private static final String LANDSCAPE_SPLASH_IMAGE = "verve_splash_land";
    private static final String TABLET_SPLASH_IMAGE = "verve_tablet_splash";
    private static final String TABLET_LANDSCAPE_SPLASH_IMAGE = "verve_tablet_splash_land";
    
    /**
     * Keys shared by IntentBuilder and onCreate; onCreate reads each one only when the bundle
     * contains it.
     */
    private static final String EXTRA_TIMEOUT = "SplashAdActivity.timeout";
    private static final String EXTRA_DURATION = "SplashAdActivity.duration";
    private static final String EXTRA_FEEDBACK_BUTTON = "SplashAdActivity.feedbackButton";
    private static final String EXTRA_ADMIN_MODE = "SplashAdActivity.adminMode";
    private static final String EXTRA_AD_REQUEST = "SplashAdActivity.AdRequest";
    private static final String EXTRA_SHOW_SPLASH_IMAGE = "SplashAdActivity.ShowSplashImage";
    
    private SplashAdView splashAdView;
    private RelativeLayout container;
    private View progressFrame;
    private ImageView splashImage;
    private View splashImageContainer;
    
    /**
     * True from just before the request until the first of ready, failure or timeout clears it;
     * each of those paths tests it, so only one of them shows or finishes.
     */
    private boolean waitingForAd = false;
    private int timeoutMs = SPLASH_AD_TIMEOUT_MS;
    private int durationMs = SPLASH_AD_DURATION_MS;
    private boolean showSplashImage;
    /**
     * Resource ids from getIdentifier, where 0 means no drawable with that name was found.
     */
    private int portraitImageRes = 0;
    private int landscapeImageRes = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Taken before super.onCreate; an empty reference, as after destroySplashAd cleared it or
        // the view was collected, leaves nothing to show, so the activity finishes at once.
        splashAdView = SplashAd.currentView != null ? SplashAd.currentView.get() : null;
        super.onCreate(savedInstanceState);
        // Set before setupViews calls setContentView, so the layout is inflated with the splash
        // style.
        activity.setTheme(R.style.SplashAdActivity);
        if (splashAdView == null) {
            activity.finish();
            return;
        }
        boolean showFeedbackButton = false;
        boolean adminMode = false;
        AdRequest adRequest = null;
        final Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each extra overrides its default only if present; for example, an intent without
                // EXTRA_TIMEOUT keeps timeoutMs at 1500.
                if (bundle.containsKey(EXTRA_TIMEOUT)) {
                    timeoutMs = bundle.getInt(EXTRA_TIMEOUT);
                }
                if (bundle.containsKey(EXTRA_DURATION)) {
                    durationMs = bundle.getInt(EXTRA_DURATION);
                }
                if (bundle.containsKey(EXTRA_FEEDBACK_BUTTON)) {
                    showFeedbackButton = bundle.getBoolean(EXTRA_FEEDBACK_BUTTON);
                }
                if (bundle.containsKey(EXTRA_ADMIN_MODE)) {
                    adminMode = bundle.getBoolean(EXTRA_ADMIN_MODE);
                }
                if (bundle.containsKey(EXTRA_AD_REQUEST)) {
                    adRequest = bundle.getParcelable(EXTRA_AD_REQUEST);
                }
                if (bundle.containsKey(EXTRA_SHOW_SPLASH_IMAGE)) {
                    showSplashImage = bundle.getBoolean(EXTRA_SHOW_SPLASH_IMAGE);
                }
            }
        }
        // An absent request extra falls back to a new AdRequest, so the reflective call below
        // always receives a non-null request.
        if (adRequest == null) {
            adRequest = new AdRequest();
        }
        // Must run before the request starts, since showSplashAd and fadeOutAndFinish use
        // container and progressFrame.
        setupViews();
        // This is the view's splash listener, separate from the AdListener that SplashAd set;
        // SplashAdView calls it from adPageFinished, adFailed and adEmpty.
        splashAdView.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady () {
                if (!activity.isFinishing()) {
                    // An ad that becomes ready after the timeout has already cleared the flag is
                    // only logged, because the activity is already fading out.
                    if (waitingForAd) {
                        waitingForAd = false;
                        showSplashAd();
                        Logger.logDebug("Splash ad loaded and ready for display.");
                    } else {
                        Logger.logDebug("Splash ad loaded and ready for display - too late!");
                    }
                }
            }
            @Override
            public void onAdFailed () {
                // A failure that arrives after the ad was shown or the timeout fired is ignored.
                if (!activity.isFinishing() && waitingForAd) {
                    waitingForAd = false;
                    Logger.logWarning("Loading splash ad failed.");
                    fadeOutAndFinish(activity, true);
                }
            }
        });
        // Set before the request so that a callback arriving during invokeRequestAd still counts
        // as awaited.
        waitingForAd = true;
        invokeRequestAd(adRequest, showFeedbackButton, adminMode);
        // Fires timeoutMs after onCreate even if the ad is already showing: it always cancels the
        // request but only finishes when still waiting. For example, with a 1500 ms timeout and
        // the ad ready at 900 ms, the flag is already false, so the runnable only cancels.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashAdView != null) {
                    splashAdView.cancelAdRequest();
                }
                if (!activity.isFinishing() && waitingForAd) {
                    waitingForAd = false;
                    Logger.logDebug("App waited " + timeoutMs + "ms for a splash ad response. Splash ad will not be shown.");
                    fadeOutAndFinish(activity, true);
                }
            }
        }, timeoutMs);
        // The view was built with the context given to SplashAd; this points its web view at this
        // activity.
        splashAdView.getOrCreateWebView().setActivityContext(getActivity());
    }
    
    @Override
    public void onStart () {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Zero resources suppress the window transition animation, so the splash appears
            // without the default animation.
            activity.overridePendingTransition(0, 0);
            setPausedForSplashAd(activity, true);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // Forwards lifecycle to the ad view; the field is null once destroySplashAd has run.
        if (splashAdView != null) {
            splashAdView.onResume();
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (splashAdView != null) {
            splashAdView.onPause();
        }
    }
    
    @Override
    public void finish () {
        // The transition is also suppressed when leaving, matching onStart.
        super.finish();
        Activity activity = getActivity();
        if (activity != null) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Inflates the layout and, when a splash image is wanted, resolves drawable ids. If neither
     * tablet drawable exists, the phone names are tried, and the ViewStub is inflated only if at
     * least one id was found. The progress frame is then hidden, so the image replaces it as the
     * placeholder that fadeOutAndFinish fades out. Example: a phone app with only verve_splash
     * gets portraitImageRes above 0 and landscapeImageRes 0, so the portrait image is used in
     * every orientation.
     */
    void setupViews () {
        Activity activity = getActivity();
        activity.setContentView(R.layout.splash_ad_activity);
        container = (RelativeLayout) activity.findViewById(R.id.splashContainer);
        progressFrame = activity.findViewById(R.id.progressFrameLay);
        if (showSplashImage) {
            String packageName = activity.getPackageName();
            if (Utils.isTablet(activity)) {
                portraitImageRes = activity.getResources().getIdentifier(TABLET_SPLASH_IMAGE , "drawable", packageName);
                landscapeImageRes = activity.getResources().getIdentifier(TABLET_LANDSCAPE_SPLASH_IMAGE , "drawable", packageName);
            }
            // On phones both ids are still 0 here, so the phone names are always looked up.
            if (portraitImageRes == 0 && landscapeImageRes == 0) {
                portraitImageRes = activity.getResources().getIdentifier(PORTRAIT_SPLASH_IMAGE , "drawable", packageName);
                landscapeImageRes = activity.getResources().getIdentifier(LANDSCAPE_SPLASH_IMAGE , "drawable", packageName);
            }
            if (portraitImageRes > 0 || landscapeImageRes > 0) {
                splashImageContainer = ((ViewStub)activity.findViewById(R.id.splashImageStub)).inflate();
                splashImage = (ImageView) splashImageContainer.findViewById(R.id.splashImageView);
                progressFrame.setVisibility(View.GONE);
                updateSplashImage(activity.getResources().getConfiguration().orientation);
            }
        }
    }
    
    @Override
    public void onDestroy () {
        Logger.logDebug("onDestroy - SplashAdActivity");
        super.onDestroy();
        destroySplashAd();
    }
    
    /**
     * Clears the ad listener, takes the view out of the container, and cancels and destroys the
     * ad. The shared reference is cleared only if it still points at this view, so a newer view
     * stored by a later requestAd is kept.
     */
    private void destroySplashAd () {
        if (splashAdView != null) {
            splashAdView.setAdListener(null);
            splashAdView.removeAllViews();
            container.removeView(splashAdView);
            if (SplashAd.currentView.get() == splashAdView) {
                SplashAd.currentView = new WeakReference<SplashAdView>(null);
            }
            splashAdView.cancelAdRequest();
            splashAdView.destroyAd();
            splashAdView = null;
        }
    }

    /**
     * Reached from onAdReady once the flag is cleared. Records the show time used by
     * SplashAdManager's interval check, adds the view full screen and fades the placeholder out
     * without finishing. After durationMs it fades the ad out and finishes; with the default 4000
     * ms, the ad stays up about four seconds plus the animations.
     */
    private void showSplashAd () {
        if (splashAdView != null && splashAdView.isAdReady()) {
            saveSplashAdLast(splashAdView.getContext());
            container.addView(splashAdView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Passing false keeps the activity open; only the placeholder is hidden when its fade
            // ends.
            fadeOutAndFinish(container.getContext(), false);
            // The fade-in targets the splash image when one was inflated, otherwise the ad view.
            View toShow = ((showSplashImage && splashImage != null) ? splashImage : splashAdView);
            Animation fadeIn = AnimationUtils.loadAnimation(toShow.getContext(), R.anim.splash_ad_fullscreen_fade_in);
            toShow.startAnimation(fadeIn);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    // Nothing to do if the activity finished while the ad was on screen.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (splashAdView != null) {
                        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.splash_ad_fullscreen_fade_out);
                        splashAdView.startAnimation(fadeOut);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {}
                            @Override public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!activity.isFinishing()) {
                                    if (splashAdView != null) {
                                        splashAdView.setVisibility(View.GONE);
                                    }
                                    activity.finish();
                                }
                            }
                        });
                    }
                }
            }, durationMs);
        } else {
            // A view that does not report ready is treated like a failure: the placeholder fades
            // out and the activity finishes.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                fadeOutAndFinish(activity, true);
            }
        }
    }
    
    /**
     * Fades out the placeholder, which is the splash image container when inflated and otherwise
     * the progress frame, and hides it when the animation ends. Failure and timeout pass true to
     * also finish; showSplashAd passes false to keep the ad on screen.
     */
    private void fadeOutAndFinish (Context context, final boolean finishActivity) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.splash_ad_fullscreen_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (splashImageContainer != null) {
                        splashImageContainer.setVisibility(View.GONE);
                    } else {
                        progressFrame.setVisibility(View.GONE);
                    }
                    if (finishActivity) {
                        activity.finish();
                    }
                }
            }
        });
        if (splashImageContainer != null) {
            splashImageContainer.startAnimation(fadeOut);
        } else {
            progressFrame.startAnimation(fadeOut);
        }
    }
    
    //AdListener
    @Override
    public void onAdLoaded(AdResponse response) {}
    /**
     * These AdListener methods do nothing; the activity reacts through the SplashAdListener set in
     * onCreate.
     */
    @Override
    public void onAdError(AdError error) {}
    @Override
    public void onNoAdReturned(AdResponse response) {}
    @Override
    public void onAdPageFinished() {}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed so the user cannot leave the splash early; other keys go to the
            // base handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Stores the current time under "splashad_last" with apply, which writes asynchronously while
     * in-process readers see the new value. Before any ad is shown, getSplashAdLast returns 0, so
     * the elapsed time equals the full epoch time and exceeds any int interval.
     */
    private void saveSplashAdLast (Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("splashad_last", System.currentTimeMillis()).apply();
    }
    
    /**
     * Return timestamp of the last splash ad action.
     * @param context Any context ({@link android.app.Activity} or {@link android.app.Service}, for instance)
     * @return The timestamp of the last splash ad action, if available. 0 otherwise.
     */
    public static long getSplashAdLast (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("splashad_last", 0);
    }
    
    private void setPausedForSplashAd (Context context, boolean isPaused) {
        // Written asynchronously with apply, like the timestamp.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PAUSED_FOR_SPLASH_AD, isPaused).apply();
    }

    /**
     * Invokes the non-public requestAd(adRequest, showFeedbackButton, adminMode) of the splash ad view by reflection.
     */
    private void invokeRequestAd (AdRequest adRequest, boolean showFeedbackButton, boolean adminMode) {
        // Any failure, including no matching method, is only logged; no request is made then, and
        // the timeout runnable ends the activity.
        try {
            Method method = findRequestAdMethod(splashAdView.getClass(), "requestAd");
            // Needed because the target method is not public.
            method.setAccessible(true);
            method.invoke(splashAdView, adRequest, showFeedbackButton, adminMode);
        } catch (Exception e) {
            Logger.logDebug("SplashAd:requestAd - Cannot invoke the method with reflection");
        }
    }
    
    /**
     * getDeclaredMethod sees only methods declared on the given class, so on failure the search
     * moves to the superclass and throws on reaching Object. SplashAdView declares no requestAd,
     * so the lookup always goes on to its superclasses.
     */
    private Method findRequestAdMethod (Class<?> clazz, String name) throws NoSuchMethodException {
        Method method;
        try {
            method = clazz.getDeclaredMethod(name, AdRequest.class, boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
            if (clazz == Object.class) {
                throw new NoSuchMethodException();
            }
            method = findRequestAdMethod(clazz.getSuperclass(), name);
        }
        return method;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Swaps the splash image to match the new orientation whenever this activity receives the
        // configuration change.
        updateSplashImage(newConfig.orientation);
    }
    
    /**
     * Landscape uses the landscape drawable only when it exists, and every other case uses the
     * portrait id; for example, landscape with landscapeImageRes 0 shows the portrait image.
     */
    private void updateSplashImage (int orientation) {
        if (showSplashImage && splashImage != null && splashAdView != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeImageRes > 0) {
                splashImage.setImageResource(landscapeImageRes);
            } else {
                splashImage.setImageResource(portraitImageRes);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Consumes every touch that reaches the activity, so the splash blocks interaction.
        return true;
    }
}
