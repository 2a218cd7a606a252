// Stand-in for WDT's com.wdtinc.android.googlemapslib (not served by any registry): the radar
// overlay's callbacks.
package com.wdtinc.android.googlemapslib;

import java.util.Date;

public interface WDTSwarmOverlayListener {

    void onOverlayFrameProcessed(int numFrames, int totalFrames);

    void onOverlayDateChanged(Date date);

    void onOverlayCreationFailed();
}
