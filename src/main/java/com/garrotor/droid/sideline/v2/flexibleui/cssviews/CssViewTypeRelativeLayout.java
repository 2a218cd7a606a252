package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The root of a collection cell; its element names the cell's layout pattern.
 */
public class CssViewTypeRelativeLayout extends CssRelativeLayout {

    public CssViewTypeRelativeLayout(Context context) {
        super(context);
    }

    public CssViewTypeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
