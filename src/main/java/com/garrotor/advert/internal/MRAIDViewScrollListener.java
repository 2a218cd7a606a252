package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

/**
 * On each scroll, updates the ad's MRAID position and visibility as a layout does.
 */
public class MRAIDViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final MRAIDUpdateDefaultPosition position;
    private final MRAIDVisibilityCheck visibility;

    public MRAIDViewScrollListener(AdView adView) {
        position = new MRAIDUpdateDefaultPosition(adView);
        visibility = new MRAIDVisibilityCheck(adView);
    }

    @Override
    public void onScrollChanged() {
        position.onGlobalLayout();
        visibility.onGlobalLayout();
    }
}
