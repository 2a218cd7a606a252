/*
 * A plain View that takes background colour and padding rules through CssViewHelper and can save
 * and restore its unstyled look; it holds no CSS element.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * A plain view (separator, underline) styled by the stylesheet.
 */
public class CssView extends View implements CssViewImpl {

    private CssDefaults defaults;

    public CssView(Context context) {
        super(context);
    }

    public CssView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        // Colour and font rules have no effect here; only background colour and padding reach a
        // plain view.
        CssViewHelper.applyRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        if (defaults != null) {
            defaults.apply(this);
        }
    }

    @Override
    public void storeDefaults() {
        defaults = new CssDefaults(this);
    }
}
