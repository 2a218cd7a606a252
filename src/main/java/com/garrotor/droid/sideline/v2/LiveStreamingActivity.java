/*
 * Screen that plays the live-streaming content inside a fragment under a title bar with a back
 * button. onVCreate reuses a fragment that the fragment manager still holds under its tag.
 * Otherwise it builds one from the live-streaming item's delivery value, then wires up the views.
 * The resume, pause and destroy hooks forward these events to the banner view and the
 * breaking-news handler. Network changes go to the fragment.
 */
package com.garrotor.droid.sideline.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.MediationAdView;
import com.garrotor.droid.sideline.common.BreakingNewsHandler;
import com.garrotor.droid.sideline.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.sideline.v2.fragments.VerveFragment;

/**
 * The activity that shows the live streaming content together with the breaking news bar and a banner ad
 */
public class LiveStreamingActivity extends VerveFragmentActivity {
    /**
     * Tag used to find the fragment again after the activity is recreated.
     */
    private static final String TAG_LIVE_STREAMING_FRAGMENT = "LiveStreamingIframeContent";
    private VerveFragment fragment;
    private DisplayBlock liveStreamingBlock;
    private BreakingNewsHandler breakingNewsHandler;
    private MediationAdView adView;

    public static Intent createIntent(Context context) {
        return new Intent(context, LiveStreamingActivity.class);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        // The weather activity layout is reused; the placeholder, title, back button and ad view
        // ids all come from it.
        setContentView(R.layout.weather_activity);

        liveStreamingBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock();

        // Looking the fragment up by tag prevents a second copy from being added when the fragment
        // manager restored the first one.
        fragment = (VerveFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIVE_STREAMING_FRAGMENT);
        if(fragment == null){
            fragment = StaticLinkFragment.createLiveStreamingFragment(this,VerveApplication.getInstance().getCAPI().getLiveStreamingItem().getDeliveryValue());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment, TAG_LIVE_STREAMING_FRAGMENT).commit();
        }
        else if(fragment.isDetached()){
                // A fragment that is found but detached is reattached rather than replaced.
                getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        }

        TextView titleText = (TextView) findViewById(R.id.textLeft);
        titleText.setText(liveStreamingBlock.getName());

        ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The handler is given the layout's root view and the id of the breaking-news list.
        breakingNewsHandler = new BreakingNewsHandler(this, findViewById(R.id.weatherActivityRootView), R.id.recyclerViewBreakingNews, null);

        // Must be assigned here, because onVResume and the later lifecycle hooks call it without a
        // null check.
        adView = (MediationAdView) findViewById(R.id.adview_bottom);
    }

    @Override
    protected void onVResume(boolean shownFullscreenAd) {
        super.onVResume(shownFullscreenAd);
        adView.onResume();

        // Breaking news is requested again on every resume.
        breakingNewsHandler.requestBreakingNewsAndShowBar();

        // When a fullscreen ad was just shown, no banner is loaded on this resume.
        if(!shownFullscreenAd) {
            adView.loadBannerAd(liveStreamingBlock, null, null);
        }
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        adView.onPause();
    }

    @Override
    protected void onVDestroy() {
        super.onVDestroy();
        breakingNewsHandler.destroyHandler();
        // The handler and the ad view are both torn down after the base class's destroy step.
        adView.onDestroy();
    }

    public DisplayBlock getVisibleBreakingNewsBarDisplayBlock() {
        return breakingNewsHandler.getVisibleBreakingNewsBarDisplayBlock();
    }

    @Override
    public void onNetworkStatusChanged(boolean isOnline) {
        // Relies on onVCreate having set the fragment first.
        fragment.onNetworkStatusChanged(isOnline);
    }

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        // Always reports true for this screen.
        return true;
    }

}
