package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen hosted by AdActivity: the host forwards its lifecycle, keys and touches here. Not an
 * Activity itself; getActivity() is the host, already set before onCreate.
 */
public abstract class AdActivityBase {
    private Activity activity;
    private Object data;

    /**
     * Called by the host before onCreate, with the data given to AdActivity.createIntent.
     */
    public void attach(Activity activity, Object data) {
        this.activity = activity;
        this.data = data;
    }

    public Activity getActivity() {
        return activity;
    }

    protected Object getData() {
        return data;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Called after the host activity finished.
     */
    public void finish() {
    }

    public void onDestroy() {
    }

    /**
     * True consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * True consumes the touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
