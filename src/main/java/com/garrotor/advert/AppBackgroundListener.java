package com.garrotor.advert;

import android.app.Activity;

/**
 * Told when the app comes to the foreground (with the resumed activity) or goes to the
 * background (with null).
 */
public interface AppBackgroundListener {
    void onAppBackgroundStateChanged(Activity activity);
}
