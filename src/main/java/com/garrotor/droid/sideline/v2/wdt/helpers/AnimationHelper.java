/*
 * Moves a view sideways over 250 ms with the view's property animator. Opening shifts it left by
 * the delete button width, and closing returns it to offset 0. A listener may be given to run once
 * the motion ends.
 */
package com.garrotor.droid.sideline.v2.wdt.helpers;

import android.view.View;

import com.garrotor.droid.sideline.R;

/**
 * Slides a location row sideways to show the delete button lying under it, and back.
 */
public class AnimationHelper {

    private static final int DURATION = 250;

    public interface EndAnimationListener {
        void onAnimationEnd();
    }

    public static void applyOpenTranslationAnimation(View view, EndAnimationListener listener) {
        // The value is negative because moving the row left uncovers the button on its right.
        float width = view.getResources().getDimension(R.dimen.wdt_delete_width);
        translate(view, -width, listener);
    }

    public static void applyCloseTranslationAnimation(View view, EndAnimationListener listener) {
        // Offset 0 is the laid-out position, so closing works from any partial offset.
        translate(view, 0, listener);
    }

    private static void translate(View view, float x, final EndAnimationListener listener) {
        // withEndAction runs only when the animation ends normally. A new animate() call on the
        // same view cancels it and skips the listener.
        view.animate().translationX(x).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The listener is optional.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
    }
}
