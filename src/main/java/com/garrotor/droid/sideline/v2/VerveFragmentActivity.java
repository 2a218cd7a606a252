/*
 * Forwards each lifecycle callback to a matching onV* hook for subclasses, so they never override
 * the framework methods directly. A connectivity receiver lives only between onResume and onPause
 * and compares each broadcast against the last known state, passing real changes to
 * onNetworkStatusChanged and from there to the screen's VerveFragments. onResume reads and clears
 * the splash-ad flag before calling onVResume. Screens that opt in also get a
 * LiveStreamingItemHandler, which is asked again for its item on every resume.
 */
package com.garrotor.droid.sideline.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;


import com.garrotor.advert.SplashAdActivity;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

/**
 * Base of the app's screens: each lifecycle method hands on to its onV* hook, network changes
 * reach the screen and its fragments, and the opening animation follows the intent's extra.
 */
public abstract class VerveFragmentActivity extends FragmentActivity {

    /**
     * The constant's name() is the string that callers put under EXTRA_TRANSITION_ANIMATION.
     */
    public enum TransitionAnimationStates {
        ANIMATION_NO_TRANSITION, ANIMATION_FULL_SCREEN_FADE, ANIMATION_SLIDE_RIGHT
    }

    public static final String EXTRA_TRANSITION_ANIMATION = "FragmentActivity.ApplayTransitionAnimation";

    /**
     * Null until the first broadcast arrives, so the first one only records the state and fires no
     * change.
     */
    private Boolean lastConnected;

    private LiveStreamingItemHandler liveStreamingItemHandler;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isOnline();
            // A change is reported only on a real flip, for example true then false; a repeated
            // false reports nothing.
            if (lastConnected != null && lastConnected != connected) {
                onNetworkStatusChanged(connected);
            }
            lastConnected = connected;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the subclass hook, so the pending transition is set as the screen opens.
        applyTransitionAnimation();
        onVCreate(savedInstanceState);
        // Screens that show the live button get it wired to the live-stream item.
        if (isHandlingLiveStreamingItem()) {
            // Created after onVCreate, so views a subclass sets up there are in the decor view
            // when initialize looks for them.
            liveStreamingItemHandler = new LiveStreamingItemHandler(this);
            liveStreamingItemHandler.initialize(getWindow().getDecorView());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration pairs with the unregister in onPause; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A splash ad shown over this screen leaves its flag behind: read it once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean resumedAfterFullscreenAd = preferences.getBoolean(SplashAdActivity.PAUSED_FOR_SPLASH_AD, false);
        if (resumedAfterFullscreenAd) {
            // Clearing the flag means only the first resume after a splash ad sees true.
            preferences.edit().putBoolean(SplashAdActivity.PAUSED_FOR_SPLASH_AD, false).apply();
        }
        onVResume(resumedAfterFullscreenAd);
        if (liveStreamingItemHandler != null) {
            // The item is requested again on every resume, not only once at creation.
            liveStreamingItemHandler.requestLiveStreamingItem();
        }
    }

    @Override
    protected void onPause() {
        // The subclass hook runs while the receiver is still registered, before super.onPause.
        onVPause();
        unregisterReceiver(networkReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        onVDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onVSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onVActivityResult(requestCode, resultCode, data);
    }

    private void applyTransitionAnimation() {
        // A null intent, a missing extra or an unknown name changes nothing, and the system's
        // default animation plays.
        String state = getIntent() != null ? getIntent().getStringExtra(EXTRA_TRANSITION_ANIMATION) : null;
        if (TransitionAnimationStates.ANIMATION_FULL_SCREEN_FADE.name().equals(state)) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (TransitionAnimationStates.ANIMATION_SLIDE_RIGHT.name().equals(state)) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else if (TransitionAnimationStates.ANIMATION_NO_TRANSITION.name().equals(state)) {
            // Resource ids of 0 turn off both the enter and the exit animation.
            overridePendingTransition(0, 0);
        }
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    protected void onVCreate(Bundle savedInstanceState) {
    }

    protected void onVResume(boolean resumedAfterFullscreenAd) {
    }

    protected void onVPause() {
    }

    protected void onVDestroy() {
    }

    protected void onVSaveInstanceState(Bundle outState) {
    }

    protected void onVActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Whether this screen shows the live-streaming button (R.id.liveStreamButton), which then
     * opens the live stream.
     */
    protected boolean isHandlingLiveStreamingItem() {
        // Returns false by default, so no live-stream handler is made unless a subclass overrides
        // this.
        return false;
    }

    /**
     * Tells the app's fragments of this screen that the device went on or offline.
     */
    public void onNetworkStatusChanged(boolean connected) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments of other types, and any null entries in the list, fail this check and are
            // skipped.
            if (fragment instanceof VerveFragment) {
                ((VerveFragment) fragment).onNetworkStatusChanged(connected);
            }
        }
    }
}
