/*
 * An ImageButton that takes CSS rules through CssViewHelper and can save and restore its unstyled
 * look; unlike the layout classes it holds no CSS element.
 */
package com.garrotor.droid.sideline.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garrotor.droid.sideline.v2.flexibleui.CSSRules;

/**
 * An ImageButton styled by the stylesheet (header buttons such as back and menu).
 */
public class CssImageButton extends ImageButton implements CssViewImpl {

    private CssDefaults defaults;

    public CssImageButton(Context context) {
        super(context);
    }

    public CssImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyCSSRules(CSSRules rules) {
        // ImageButton is an ImageView, so a colour rule tints it with a colour filter.
        CssViewHelper.applyRules(this, rules);
    }

    @Override
    public void applyDefaults() {
        // Does nothing until storeDefaults has saved a look; afterwards it also puts back the
        // stored colour filter.
        if (defaults != null) {
            defaults.apply(this);
        }
    }

    @Override
    public void storeDefaults() {
        defaults = new CssDefaults(this);
    }
}
