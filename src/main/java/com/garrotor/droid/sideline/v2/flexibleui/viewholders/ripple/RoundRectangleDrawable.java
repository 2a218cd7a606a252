package com.garrotor.droid.sideline.v2.flexibleui.viewholders.ripple;

import android.graphics.drawable.GradientDrawable;

/**
 * A filled rectangle with rounded corners and an optional border.
 */
public class RoundRectangleDrawable extends GradientDrawable {

    public RoundRectangleDrawable(int color, float cornerRadius, int strokeWidth, int strokeColor) {
        setShape(RECTANGLE);
        setColor(color);
        setCornerRadius(cornerRadius);
        if (strokeWidth > 0) {
            setStroke(strokeWidth, strokeColor);
        }
    }
}
