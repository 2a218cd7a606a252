package com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

/**
 * Gives a view a touch feedback background: a ripple of rippleColor over the normal drawable on
 * API 21+, else the pressed drawable while pressed.
 */
public class RippleHelper {

    /**
     * mask limits the ripple (null: the normal drawable's bounds).
     */
    public static void applyRipple(Drawable normal, Drawable pressed, Drawable mask, int rippleColor, View view) {
        Drawable background;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            background = new RippleDrawable(ColorStateList.valueOf(rippleColor), normal, mask);
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, pressed);
            states.addState(new int[]{}, normal);
            background = states;
        }
        view.setBackground(background);
    }
}
