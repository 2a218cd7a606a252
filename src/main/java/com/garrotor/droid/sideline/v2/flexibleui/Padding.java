/*
 * Holds four padding values; CssViewHelper converts each from dp to pixels, rounding, before
 * setting it on a view.
 */
package com.garrotor.droid.sideline.v2.flexibleui;

/**
 * A padding in dp.
 */
public class Padding {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Padding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
