// Stand-in for WDT's com.wdtinc.android.googlemapslib (not served by any registry): a plain radar
// overlay. While animating it steps through its frames (one every 5 minutes back from now) and
// reports each frame's time to the listener; it draws nothing.
package com.wdtinc.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Date;

public class WDTSwarmOverlay {

    private static final long FRAME_STEP_MILLIS = 5 * 60 * 1000;
    private static final long FRAME_DELAY_MILLIS = 500;

    private final WDTSwarmOverlayListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int numFrames = 1;
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame = (frame + 1) % numFrames;
            if (listener != null) {
                listener.onOverlayFrameProcessed(frame + 1, numFrames);
                long now = System.currentTimeMillis() / FRAME_STEP_MILLIS * FRAME_STEP_MILLIS;
                listener.onOverlayDateChanged(new Date(now - (numFrames - 1 - frame) * FRAME_STEP_MILLIS));
            }
            handler.postDelayed(this, FRAME_DELAY_MILLIS);
        }
    };

    WDTSwarmOverlay(WDTSwarmOverlayListener listener) {
        this.listener = listener;
    }

    public void setNumAnimationFrames(int numFrames) {
        this.numFrames = Math.max(1, numFrames);
    }

    public void setAnimating(boolean animating) {
        handler.removeCallbacks(nextFrame);
        if (animating) {
            handler.post(nextFrame);
        }
    }

    public void setTransparency(float transparency) {
    }

    public void cameraChangedTo(CameraPosition position) {
    }

    public void remove() {
        handler.removeCallbacks(nextFrame);
    }
}
