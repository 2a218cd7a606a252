package com.garrotor.advert.internal;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

/**
 * After each layout, tells the MRAID bridge whether any part of the ad is on screen.
 */
public class MRAIDVisibilityCheck implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AdView adView;

    public MRAIDVisibilityCheck(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onGlobalLayout() {
        MRAIDBridge bridge = adView.getMraidBridge();
        if (bridge != null) {
            bridge.setViewable(adView.isShown() && adView.getLocalVisibleRect(new Rect()));
        }
    }
}
