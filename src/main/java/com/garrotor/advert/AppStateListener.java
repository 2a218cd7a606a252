package com.garrotor.advert;

import android.app.Activity;

/**
 * Told each time the app comes to the foreground; firstTime is true only once.
 */
public interface AppStateListener {
    void onAppStateChanged(Activity resumed, boolean firstTime);
}
