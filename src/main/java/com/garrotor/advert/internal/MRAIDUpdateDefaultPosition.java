package com.garrotor.advert.internal;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.Size;

/**
 * After each layout, gives the AdView's MRAID bridge the ad's default position and the largest
 * size it may take (the window's visible area), in dp, while the ad is in its default state.
 */
public class MRAIDUpdateDefaultPosition implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AdView adView;

    public MRAIDUpdateDefaultPosition(AdView adView) {
        this.adView = adView;
    }

    @Override
    public void onGlobalLayout() {
        MRAIDBridge bridge = adView.getMraidBridge();
        if (bridge == null || bridge.getStateType() == MRAIDBridge.InternalState.EXPANDED
                || bridge.getStateType() == MRAIDBridge.InternalState.RESIZED) {
            return;
        }
        Rect visible = new Rect();
        adView.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        adView.getLocationOnScreen(location);
        float density = adView.getResources().getDisplayMetrics().density;
        Position position = new Position(Math.round((location[0] - visible.left) / density), Math.round((location[1] - visible.top) / density),
                Math.round(adView.getWidth() / density), Math.round(adView.getHeight() / density));
        bridge.setGeometry(position, visible, new Size(Math.round(visible.width() / density), Math.round(visible.height() / density)));
    }
}
